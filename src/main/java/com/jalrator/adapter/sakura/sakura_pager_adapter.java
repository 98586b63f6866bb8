/*
 * Supplies ViewPager2 pages from a list of tab type keys. "riman" and "guoman" produce a category
 * fragment with the argument "1" or "2", and "latest" or any unrecognised key produces the
 * latest-updates fragment. The page count equals the number of keys, and key order sets page
 * order.
 */
package com.jalrator.adapter.sakura;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalrator.activity.sakura.sakura_category_fragment;
import com.jalrator.activity.sakura.sakura_latest_fragment;

import java.util.List;

public class sakura_pager_adapter extends FragmentStateAdapter {
    private final List<String> tabTypes, tabTitles;

    public sakura_pager_adapter(@NonNull FragmentActivity fragmentActivity, List<String> tabTypes, List<String> tabTitles) {
        super(fragmentActivity);
        this.tabTypes = tabTypes;
        this.tabTitles = tabTitles;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (tabTypes.get(position)) {
            case "riman":
                return sakura_category_fragment.newInstance("1");
            case "guoman":
                return sakura_category_fragment.newInstance("2");
            // "latest" shares the default branch, so an unknown key falls back to the latest page
            // instead of failing.
            case "latest":
            default:
                return new sakura_latest_fragment();
        }
    }

    @Override
    public int getItemCount() {
        return tabTypes.size();
    }
}
