/*
 * Hosts three tabs, for recommendations, favorites and history, in a ViewPager2 linked to a
 * TabLayout, with buttons for closing and for search. tabTypes and tabTitles are parallel lists
 * indexed by pager position, and the empty type marks the recommendation feed. All pages stay
 * alive. Selecting the favorites or history tab asks that fragment to reload from storage.
 */
package com.jalrator.activity.qimao;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.qimao.qimao_pager_adapter;

import java.util.ArrayList;
import java.util.List;

public class main extends BaseActivity {

    private ViewPager2 viewPager;
    private qimao_pager_adapter pagerAdapter;
    /**
     * Index i of tabTypes, tabTitles and the pager position all refer to the same tab, so both
     * lists are filled before the adapter is built.
     */
    private List<String> tabTypes = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.qimao_main);

        TabLayout tabLayout = findViewById(R.id.qimao_tab);
        viewPager = findViewById(R.id.qimao_viewpager);

        findViewById(R.id.end).setOnClickListener(v -> finish());
        findViewById(R.id.btn_search).setOnClickListener(v -> {
            startActivity(new Intent(this, search_activity.class));
        });

        tabTypes.add("");
        tabTitles.add("推荐");
        tabTypes.add("favorite");
        tabTitles.add("收藏");
        tabTypes.add("history");
        tabTitles.add("历史");

        pagerAdapter = new qimao_pager_adapter(this, tabTypes, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count (3), so swiping never destroys a page and its scroll
        // position.
        viewPager.setOffscreenPageLimit(tabTypes.size());

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Reloads on selection, so the tab shows changes made in the other pages or in the
                // player.
                String type = tabTypes.get(position);
                if ("favorite".equals(type)) {
                    pagerAdapter.getFavFragment().refreshData();
                } else if ("history".equals(type)) {
                    pagerAdapter.getHistoryFragment().refreshData();
                }
            }
        });

        // Each tab's label is taken from tabTitles at the same position, and attach keeps tab taps
        // and swipes in step.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(tabTitles.get(position));
        }).attach();
    }
}
