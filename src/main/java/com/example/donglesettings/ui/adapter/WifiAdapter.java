/*
 * Lists Wi-Fi scan results, one row per ScanResult. Each row shows the SSID, an open or locked
 * icon chosen by NetworkUtils.getSecurity, and a signal level. Inflated rows are reused through a
 * holder stored in the view tag.
 */
package com.example.donglesettings.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.donglesettings.R;
import com.example.donglesettings.utils.NetworkUtils;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * Held by reference; null reads as no rows.
     */
    private List<ScanResult> datas = null;

    public WifiAdapter(Context mContext, List<ScanResult> datas) {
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
    public ScanResult getItem(int position) {

        if (datas == null)
            return null;
        else
            return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A recycled row already carries its holder in the tag, so inflation and view lookups
        // happen only for new rows.
        if (convertView == null) {
            // 获取convertView，并且初始化VieHolder
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_wifi_list, parent, false);
            viewHolder.icon = convertView.findViewById(R.id.img_item_wifi_ic);
            viewHolder.name = convertView.findViewById(R.id.text_item_wifi_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Out-of-range positions keep whatever the recycled row showed before.
        if (position < datas.size() && position >= 0) {

            viewHolder.name.setText(datas.get(position).SSID);

            // A getSecurity result of SECURITY_NONE shows the open icon; any other value shows the lock icon.
            if (NetworkUtils.getSecurity(datas.get(position)) == NetworkUtils.SECURITY_NONE)
                viewHolder.icon.setImageResource(R.drawable.wifi_state);
            else
                viewHolder.icon.setImageResource(R.drawable.wifi_state_lock);
            // calculateSignalLevel maps the RSSI in dBm to a value from 0 to 3 for four levels,
            // and setImageLevel passes it to the drawable as its level. For example, -50 dBm gives
            // 3 and -100 dBm gives 0.
            viewHolder.icon.setImageLevel(WifiManager.calculateSignalLevel(datas.get(position).level, 4));
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
