/*
 * Pages a ViewPager over a caller-supplied list of fragments. Before each page is instantiated, it
 * clears focus from whichever view in the host activity holds it.
 */
package com.example.donglesettings.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * FragmentAdapter
 *
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> list;
    private Context mContext;

    public FragmentAdapter(FragmentManager fm, List<Fragment> list, Context context) {
        super(fm);
        this.list = list;
        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {

        // A null list acts as zero pages.
        if (list == null) {
            return null;
        } else {
            return list.get(position);
        }
    }

    @Override
    public int getCount() {

        if (list == null) {
            return 0;
        } else {
            return list.size();
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The context must be an Activity, or this cast throws ClassCastException.
        View cView = ((Activity) mContext).getCurrentFocus();

        if (cView != null) {
            cView.clearFocus();
        }

        return super.instantiateItem(container, position);
    }
}
