package com.draviria.apple1.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.app.r;

import java.util.List;

/**
 * Keeps the given list itself, so pages and their count follow that list.
 */
public class FragmentListPagerAdapter extends r {

    private List<Fragment> fragments;

    public FragmentListPagerAdapter(n fm, List<Fragment> fragmentList) {
        super(fm);
        fragments = fragmentList;
    }

    @Override
    public Fragment a(int i) {
        return fragments.get(i);
    }

    @Override
    public int b() {
        return fragments.size();
    }

}
