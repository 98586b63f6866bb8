/*
 * Hosts the anime section: a ViewPager2 with three tabs, a back button that closes the activity
 * and a search button that opens sakura_search. SakuraAnime is initialised with this activity
 * before the layout and pager are set up. tabTypes and tabTitles are parallel lists indexed by tab
 * position: the adapter receives both and the mediator reads the titles.
 */
package com.jalrator.activity.sakura;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.activity.sakura_search;
import com.jalrator.adapter.sakura.sakura_pager_adapter;
import com.jalrator.util.SakuraAnime;

import java.util.ArrayList;
import java.util.List;

public class sakura_main extends BaseActivity {

    private ViewPager2 viewPager;
    private sakura_pager_adapter pagerAdapter;
    private final List<String> tabTypes = new ArrayList<>();
    private final List<String> tabTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        SakuraAnime.getInstance().init(this);

        setContentView(R.layout.sakura_main);

        TabLayout tabLayout = findViewById(R.id.sakura_tab);
        viewPager = findViewById(R.id.sakura_viewpager);

        findViewById(R.id.end).setOnClickListener(v -> finish());

        findViewById(R.id.btn_search).setOnClickListener(v ->
                startActivity(new Intent(this, sakura_search.class)));

        // Build tabs
        tabTypes.add("latest");
        tabTitles.add("最新");
        tabTypes.add("guoman");
        tabTitles.add("国漫");
        tabTypes.add("riman");
        tabTitles.add("日漫");

        pagerAdapter = new sakura_pager_adapter(this, tabTypes, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // Sets the off-screen limit to the tab count, so all three pages stay attached and keep
        // their loaded lists when the user switches tabs.
        viewPager.setOffscreenPageLimit(tabTypes.size());

        // Tab text is taken from tabTitles by position, so its order must match tabTypes.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(tabTitles.get(position))
        ).attach();
    }
}
