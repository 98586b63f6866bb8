/*
 * Feeds ViewPager2 one ranking_fragment page per entry of the type list, giving each page the type
 * at its position.
 */
package com.jalrator.activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class ranking_pager_adapter extends FragmentStateAdapter {
    /**
     * The list is held by reference and sets both the page count and each page's type.
     */
    private List<String> types;
    public ranking_pager_adapter(@NonNull FragmentActivity fragmentActivity, List<String> types) {
        super(fragmentActivity);
        this.types = types;
    }
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return ranking_fragment.newInstance(types.get(position));
    }
    @Override
    public int getItemCount() {
        return types.size();
    }
}
