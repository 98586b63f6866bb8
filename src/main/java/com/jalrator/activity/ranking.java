/*
 * Shows ranking pages as swipeable tabs, one per device type. The ViewPager2 pages come from
 * ranking_pager_adapter, and TabLayoutMediator links the tab labels to them. typeMap pairs each
 * label with a type key and must be filled before the label and key lists are built from it.
 */
package com.jalrator.activity;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ranking extends BaseActivity {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Insertion order makes keySet and values line up, so tab i shows the label whose key sits at
     * position i in types.
     */
    private final LinkedHashMap<String, String> typeMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.ranking);

        initTypeMap();

        tabLayout = findViewById(R.id.ranking_tab);
        viewPager = findViewById(R.id.ranking_viewpager);
        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 用LinkedHashMap保证顺序
        List<String> types = new ArrayList<>(typeMap.values());
        List<String> tabNames = new ArrayList<>(typeMap.keySet());

        ranking_pager_adapter adapter = new ranking_pager_adapter(this, types);
        viewPager.setAdapter(adapter);
        // A limit equal to the page count, four here, keeps every page alive while switching tabs.
        viewPager.setOffscreenPageLimit(types.size());

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(tabNames.get(position))
        ).attach();
    }

    private void initTypeMap() {
        typeMap.put("安卓手机", "android");
        typeMap.put("安卓Pad", "androidpad");
        typeMap.put("iOS设备", "ios");
        typeMap.put("车机排行", "auto");
    }
}
