package com.jalrator.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalrator.list.app_view_list;

import java.util.List;

/**
 * Pages of the launcher's category tabs: page i is the app list of category i (0 = all), each
 * reporting long-presses to the given listener.
 */
public class app_view_adapter extends FragmentStateAdapter {
    private final List<app_view_list> pages;
    private final app_view_list.FavActionListener listener;

    public app_view_adapter(@NonNull FragmentActivity activity, List<app_view_list> pages,
                            app_view_list.FavActionListener listener) {
        super(activity);
        this.pages = pages;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        app_view_list page = app_view_list.newInstance(position);
        page.setFavActionListener(listener);
        pages.set(position, page);
        return page;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
