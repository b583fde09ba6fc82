/*
 * Serves a fixed list of fragments to a ViewPager: one page per list entry, in list order.
 */
package com.zentalin.singsmule.pager;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PageAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> pages;

    public PageAdapter(FragmentManager fm, ArrayList<Fragment> pages) {
        super(fm);
        // Keeps the caller's list by reference, so later changes to that list change what getItem
        // and getCount return.
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
