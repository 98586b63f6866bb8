package com.jalrator.adapter.qimao;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalrator.activity.qimao.fav_fragment;
import com.jalrator.activity.qimao.history_fragment;
import com.jalrator.activity.qimao.list_fragment;

import java.util.List;

/**
 * Tabs are keyed by type string. "history" and "favorite" get their own fragments, and every other
 * type becomes a list_fragment for that type.
 */
public class qimao_pager_adapter extends FragmentStateAdapter {

    private List<String> tabTypes;
    private List<String> tabTitles;

    private final FragmentManager fragmentManager;

    public qimao_pager_adapter(@NonNull FragmentActivity fragmentActivity, List<String> types, List<String> titles) {
        super(fragmentActivity);
        this.fragmentManager = fragmentActivity.getSupportFragmentManager();
        this.tabTypes = types;
        this.tabTitles = titles;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        String type = tabTypes.get(position);
        switch (type) {
            case "history":
                return new history_fragment();
            case "favorite":
                return new fav_fragment();
            default:
                return list_fragment.newInstance(type);
        }
    }

    @Override
    public int getItemCount() { return tabTypes.size(); }

    /**
     * Both getters return the fragment the pager holds for that tab, found under the tag
     * "f" + position that FragmentStateAdapter gives it, so fragments restored after the activity
     * is recreated are found too. They return null until the pager has added that tab.
     */
    public fav_fragment getFavFragment() { return (fav_fragment) pageOf("favorite"); }
    public history_fragment getHistoryFragment() { return (history_fragment) pageOf("history"); }

    private Fragment pageOf(String type) {
        return fragmentManager.findFragmentByTag("f" + tabTypes.indexOf(type));
    }
}
