package com.jalrator.adapter.qimao;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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

    // 保存 fragment 实例的引用
    private fav_fragment favFragment;
    private history_fragment historyFragment;

    public qimao_pager_adapter(@NonNull FragmentActivity fragmentActivity, List<String> types, List<String> titles) {
        super(fragmentActivity);
        this.tabTypes = types;
        this.tabTitles = titles;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        String type = tabTypes.get(position);
        switch (type) {
            case "history":
                historyFragment = new history_fragment();
                return historyFragment;
            case "favorite":
                favFragment = new fav_fragment();
                return favFragment;
            default:
                return list_fragment.newInstance(type);
        }
    }

    @Override
    public int getItemCount() { return tabTypes.size(); }

    /**
     * Both getters return null until createFragment has run for that tab. If a tab is created
     * again, they return only the newest instance.
     */
    public fav_fragment getFavFragment() { return favFragment; }
    public history_fragment getHistoryFragment() { return historyFragment; }
}
