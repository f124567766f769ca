/*
 * Fills a list widget with discovered devices, one row per DeviceObj showing its hostname.
 * Inflated rows are reused through a holder stored in the view tag.
 */
package com.example.donglesettings.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.donglesettings.R;
import com.evmenex.droidsender.delegate.Global;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * Held by reference, so changes the caller makes appear after notifyDataSetChanged; null means
     * an empty list.
     */
    private List<Global.DeviceObj> datas = null;

    public DeviceAdapter(Context mContext, List<Global.DeviceObj> datas) {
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
    public Global.DeviceObj getItem(int position) {

        if (datas == null)
            return null;
        else
            return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A recycled row already carries its holder in the tag, so inflation and view lookups
        // happen only for new rows.
        if (convertView == null) {
            // 获取convertView，并且初始化VieHolder
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_device, parent, false);
            viewHolder.name = convertView.findViewById(R.id.text_item_devjce_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Out-of-range positions leave the row's previous text in place.
        if (position < datas.size() && position >= 0) {
            viewHolder.name.setText(datas.get(position).hostname);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView name;
    }

}
