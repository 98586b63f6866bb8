/*
 * Hosts the module's home screen: back and search buttons plus three swipeable tabs. Each page is
 * created by sdxs_pager_adapter from a type key, and a TabLayoutMediator labels the tabs. tabTypes
 * and tabTitles are parallel lists: the title at index i labels the page built from the type at
 * index i, so entries must be added in pairs.
 */
package com.jalrator.activity.sdxs;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.sdxs.sdxs_pager_adapter;

import java.util.ArrayList;
import java.util.List;

public class main extends BaseActivity {

    private ViewPager2 viewPager;
    private sdxs_pager_adapter pagerAdapter;

    private final List<String> tabTypes = new ArrayList<>();
    private final List<String> tabTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sdxs_main);

        // 初始化
        TabLayout tabLayout = findViewById(R.id.sdxs_tab);
        viewPager = findViewById(R.id.sdxs_viewpager);

        // 返回按钮
        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 搜索按钮
        findViewById(R.id.btn_search).setOnClickListener(v -> {
            Intent intent = new Intent(this, search_activity.class);
            startActivity(intent);
        });

        // 设置 TAB
        tabTypes.add("new_update");
        tabTitles.add("最近更新");
        tabTypes.add("read_rank");
        tabTitles.add("阅读排行");
        tabTypes.add("category");
        tabTitles.add("书籍分类");

        pagerAdapter = new sdxs_pager_adapter(this, tabTypes);
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count (3), so ViewPager2 keeps every page alive once created
        // instead of rebuilding it on swipe.
        viewPager.setOffscreenPageLimit(tabTypes.size());
        // attach() runs after setAdapter, and the mediator looks up each tab's label in tabTitles
        // by position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(tabTitles.get(position))).attach();
    }
}
