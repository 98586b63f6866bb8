/*
 * Maps each tab type key to a new page fragment for ViewPager2: "read_rank" gives the rank page,
 * "category" the category page, and "new_update" or any other key the new-updates page. The page
 * count equals the key list size, and key order is tab order.
 */
package com.jalrator.adapter.sdxs;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalrator.fragment.sdxs.category_fragment;
import com.jalrator.fragment.sdxs.new_update_fragment;
import com.jalrator.fragment.sdxs.read_rank_fragment;

import java.util.List;

public class sdxs_pager_adapter extends FragmentStateAdapter {
    private final List<String> tabTypes;

    public sdxs_pager_adapter(@NonNull FragmentActivity fragmentActivity, List<String> tabTypes) {
        super(fragmentActivity);
        this.tabTypes = tabTypes;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // FragmentStateAdapter calls this whenever it needs a page, so every branch returns a
        // fresh instance rather than a stored one.
        String type = tabTypes.get(position);
        switch (type) {
            case "read_rank": return new read_rank_fragment();
            case "category": return new category_fragment();
            // An unrecognised key falls back to the new-updates page instead of throwing.
            case "new_update": default: return new new_update_fragment();
        }
    }

    @Override
    public int getItemCount() {
        return tabTypes.size();
    }
}
