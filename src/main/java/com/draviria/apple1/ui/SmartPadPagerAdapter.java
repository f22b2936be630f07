/*
 * ViewPager adapter for the smart pad pages. It serves a given fragment list by index and takes
 * each page's title from the smart_pad_names string array at the same index.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.draviria.apple1.phone.R;

import java.util.ArrayList;

public class SmartPadPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;
    private final String[] smartPadNames;

    public SmartPadPagerAdapter(FragmentManager fm,
            ArrayList<Fragment> fragmentList, Context context) {
        super(fm);
        fragments = fragmentList;
        // Titles are matched to fragments by position, so the array needs at least as many entries
        // as the fragment list. Otherwise getPageTitle throws for the extra pages.
        smartPadNames = context.getResources().getStringArray(R.array.smart_pad_names);
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return smartPadNames[position];
    }

}
