package com.zentalin.singsmule.pager;

import android.support.v4.b.aa;
import android.support.v4.b.q;
import android.support.v4.b.v;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Serves the fragments from the list given at construction; the count and each position follow
 * that list as it stands when the pager asks.
 */
public class PageAdapter extends aa {

    private final ArrayList<q> pages;

    public PageAdapter(v fm, ArrayList<q> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public q a(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
