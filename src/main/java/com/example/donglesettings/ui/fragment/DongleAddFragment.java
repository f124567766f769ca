/*
 * Shows the add-device page, whose connect button opens DeviceAddActivity only when
 * checkWifiState, inherited from BaseFragment, returns true.
 */
package com.example.donglesettings.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.example.donglesettings.R;
import com.example.donglesettings.ui.activity.DeviceAddActivity;

public class DongleAddFragment extends BaseFragment {

    public DongleAddFragment(Listener listener) {
        super(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_device_add;
    }

    @Override
    protected void initView(ViewGroup parent, Bundle savedInstanceState) {
        rootView.findViewById(R.id.btn_connect_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the Wi-Fi check fails, nothing opens.
                if(!checkWifiState())
                    return;
                Intent intent = new Intent(getActivity(), DeviceAddActivity.class);
                // The new-task flag starts the activity as its own task instead of on top of the
                // current one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);

    }
}
