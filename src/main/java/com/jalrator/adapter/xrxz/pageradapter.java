/*
 * Supplies a ViewPager2 with pager fragments that the caller creates in advance: the list is held
 * by reference, and its size sets the page count.
 */
package com.jalrator.adapter.xrxz;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalrator.fragment.pager;

import java.util.List;

/**
 * pager页面的FragmentStateAdapter
 */
public class pageradapter extends FragmentStateAdapter {

    private List<pager> pagerList;
    public pageradapter(@NonNull FragmentActivity fragmentActivity, List<pager> pagerList) {
        super(fragmentActivity);
        this.pagerList = pagerList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Hands back the stored fragment at that index instead of building one, so position must
        // be within 0..size-1.
        return pagerList.get(position);
    }

    @Override
    public int getItemCount() {
        return pagerList.size();
    }
}
