/*
 * Feeds a ViewPager2 one `jhrs_fragment` per entry of `types`, with the page position used as the
 * list index. The list is stored without copying, so its current size sets the page count.
 */
package com.jalrator.activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class jhrs_pager_adapter extends FragmentStateAdapter {
    private List<String> types;

    public jhrs_pager_adapter(@NonNull FragmentActivity fragmentActivity, List<String> types) {
        super(fragmentActivity);
        this.types = types;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return jhrs_fragment.newInstance(types.get(position));
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
