/*
 * Shows apps as icon-and-name rows from a list of AppBean, reusing inflated rows through a holder
 * stored in the view tag. Each bound row gets a click listener. The listener starts the app when
 * its package is installed and otherwise searches an app store for its name.
 */
package com.example.donglesettings.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.donglesettings.R;
import com.example.donglesettings.bean.AppBean;
import com.example.donglesettings.utils.AppUtils;

import java.util.List;

/**
 * ImageAdapter
 *
 */
public class ImageAdapter extends BaseAdapter {

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }

    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * Held by reference; null counts as an empty list for getCount and getItem.
     */
    private List<AppBean> datas = null;

    public ImageAdapter(Context mContext, List<AppBean> datas) {
        this.mContext = mContext;
        this.datas = datas;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {

        if (datas == null)
            return 0;
        else
            return datas.size();
    }

    @Override
    public AppBean getItem(int position) {

        if (datas == null)
            return null;
        else
            return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // 获取convertView，并且初始化VieHolder
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_app, parent, false);
            viewHolder.icon = convertView.findViewById(R.id.img_item_app);
            viewHolder.name = convertView.findViewById(R.id.text_item_app);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 更新ICon和name
        viewHolder.icon.setImageResource(datas.get(index).getImgRes());
        viewHolder.name.setText(datas.get(index).getAppName());
        // A new listener is attached on every bind and replaces the old one. A recycled row
        // therefore acts on its current index rather than the one it was first made for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 应用存在
                if (AppUtils.isAppInstall(
                        mContext,
                        datas.get(index).getPkgName())) {

                    AppUtils.startApp(
                            mContext,
                            datas.get(index).getPkgName());
                }
                // 不存在从应用商店中搜索该应用
                else {
                    AppUtils.searchAppByAppStore(
                            mContext,
                            datas.get(index).getAppName());
                }
            }
        });

        return convertView;
    }


}
