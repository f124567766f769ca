/*
 * Shows a grid of video app shortcuts and a drop-down list of devices drawn from the shared
 * application object. The grid is filled once from a fixed list, and the device list is backed by
 * a DeviceAdapter over mDsApp.getDmrList(). The base class registers this fragment as a device
 * listener after initView, so onDeviceListResult can refresh that adapter. The title-bar device
 * button toggles the drop-down, and the add button checks Wi-Fi before opening DeviceAddActivity.
 */
package com.example.donglesettings.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.donglesettings.R;
import com.example.donglesettings.bean.AppBean;
import com.example.donglesettings.ui.activity.DeviceAddActivity;
import com.example.donglesettings.ui.adapter.DeviceAdapter;
import com.example.donglesettings.ui.adapter.ImageAdapter;
import com.evmenex.droidsender.delegate.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用Fragment
 * Shows a fixed grid of video app shortcuts and a drop-down list of discovered devices that
 * opens from the title bar.
 */

public class AppFragment extends BaseFragment implements View.OnClickListener {
    private GridView gridView;
    private ImageView btnDeviceList;
    private ListView deviceListView;
    /**
     * Created in loadData over the application's device list. Updates only call
     * notifyDataSetChanged and never pass it a new list.
     */
    private DeviceAdapter mDeviceAdapter;

    public AppFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_app;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The returned state is ignored here; the call matters only because it shows the Wi-Fi
        // dialog when Wi-Fi is off.
        checkWifiState();
    }
    @Override
    public void onPause() {
        // Closes the drop-down so it is not still open when the fragment comes back.
        deviceListView.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {
        gridView = rootView.findViewById(R.id.gridview);
        btnDeviceList = rootView.findViewById(R.id.btn_title_bar_device_list);
        deviceListView = rootView.findViewById(R.id.device_listview);
        rootView.findViewById(R.id.btn_title_bar_add_device).setOnClickListener(this);
        btnDeviceList.setOnClickListener(this);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping any device only closes the drop-down; the chosen position is not used.
                deviceListView.setVisibility(View.INVISIBLE);
            }
        });
        // Runs after the views above are found, and relies on mDsApp, which onAttach set before
        // onCreateView.
        loadData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_title_bar_device_list:
                // isShown is true only when the list and all its ancestors are visible, so a tap
                // flips between open and closed.
                deviceListView.setVisibility(deviceListView.isShown() ? View.INVISIBLE : View.VISIBLE);
                break;
            case R.id.btn_title_bar_add_device:
                // With Wi-Fi off, checkWifiState has already shown its dialog, so the screen is
                // not opened.
                if(!checkWifiState()){
                    return;
                }
                Intent intent = new Intent(getActivity(), DeviceAddActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds 13 fixed entries, each with an icon, a label and a package name, then binds both
     * adapters.
     */
    private void loadData() {
        List<AppBean> data = new ArrayList<>();
        data.add(new AppBean(R.drawable.ic_iqy, "爱奇艺","com.qiyi.video"));
        data.add(new AppBean(R.drawable.ic_mangguo, "芒果TV","com.hunantv.imgo.activity"));
        data.add(new AppBean(R.drawable.ic_youku, "优酷","com.youku.phone"));
        data.add(new AppBean(R.drawable.ic_ten, "腾讯视频","com.tencent.qqlive"));
        data.add(new AppBean(R.drawable.ic_bilibili, "哔哩哔哩","tv.danmaku.bili"));
        data.add(new AppBean(R.drawable.ic_souhu, "搜狐视频","com.sohu.sohuvideo"));
        data.add(new AppBean(R.drawable.ic_leshi, "乐视视频","com.letv.android.client"));
        data.add(new AppBean(R.drawable.ic_acfun, "AcFun","tv.acfundanmaku.video"));
        data.add(new AppBean(R.drawable.ic_baidu, "百度视频","com.baidu.video"));
        data.add(new AppBean(R.drawable.ic_tudou, "土豆视频","com.tudou.android"));
        data.add(new AppBean(R.drawable.ic_kankan, "看看视频","com.xunlei.kankan"));
        data.add(new AppBean(R.drawable.ic_yangshi, "央视影音","cn.cntv"));
        data.add(new AppBean(R.drawable.ic_fengxing, "风行视频","com.funshion.video.mobile"));
        gridView.setAdapter(new ImageAdapter(getActivity(),data));
        mDeviceAdapter = new DeviceAdapter(getActivity(),mDsApp.getDmrList());
        deviceListView.setAdapter(mDeviceAdapter);

    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
    }

    @Override
    public void onDeviceListResult(final List<Global.DeviceObj> devList) {
        // The callback can arrive after the fragment has left its activity or while that activity
        // is finishing; the views must not be touched then.
        if (getContext() == null || getActivity() == null
                || getActivity().isFinishing()) return;
        for (Global.DeviceObj d : devList) Log.d("DongleSetting", "devList hostname=" + d.hostname);

        // Visibility follows the size of the application's list, not devList, so an empty list
        // hides the button.
        btnDeviceList.setVisibility(mDsApp.getDmrList().size() > 0
                ? View.VISIBLE : View.INVISIBLE);
        // Each update closes the drop-down, so the user reopens it to see the refreshed entries.
        deviceListView.setVisibility(View.INVISIBLE);
        mDeviceAdapter.notifyDataSetChanged();
    }
}
