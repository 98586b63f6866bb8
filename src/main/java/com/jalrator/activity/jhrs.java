/*
 * Shows a tabbed screen of trending lists, with one ViewPager2 page per source and a shared
 * "updated" label. An ordered map links each tab title to the type string that the pager adapter
 * receives; tabs and pages match by index. Pages report their refresh time back through the
 * OnUpdateTimeListener callback, which updates the label.
 */
package com.jalrator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class jhrs extends BaseActivity implements jhrs_fragment.OnUpdateTimeListener {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private TextView tvUpdateTime;
    /**
     * A LinkedHashMap keeps insertion order, so the titles and types lists built from it in
     * onCreate line up position by position.
     */
    private final LinkedHashMap<String, String> sourceMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.jhrs);

        initSourceMap();
        tabLayout = findViewById(R.id.jhrs_tab);
        viewPager = findViewById(R.id.jhrs_viewpager);
        tvUpdateTime = findViewById(R.id.tv_update_time);
        findViewById(R.id.end).setOnClickListener(v -> finish());

        List<String> types = new ArrayList<>(sourceMap.values());
        List<String> titles = new ArrayList<>(sourceMap.keySet());

        jhrs_pager_adapter adapter = new jhrs_pager_adapter(this, types);
        viewPager.setAdapter(adapter);
        // Uses the page count as the offscreen limit, so all pages stay alive while switching
        // tabs.
        viewPager.setOffscreenPageLimit(types.size());

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles.get(position))).attach();
    }

    private void initSourceMap() {
        sourceMap.put("百度热搜", "baidu");
        sourceMap.put("微博热搜", "weibo");
        sourceMap.put("抖音热搜", "douyin");
        sourceMap.put("B站热搜", "bilihot");
        sourceMap.put("贴吧热议", "tieba");
        sourceMap.put("少数派", "sspai");
        sourceMap.put("历史上的今天", "history");
    }

    @Override
    public void onUpdate(String time) {
        // Null or empty times are ignored and the label keeps its last value. Whichever page
        // reports last sets the text.
        if (time != null && !time.isEmpty()) {
            tvUpdateTime.setText("更新于 " + time);
            tvUpdateTime.setVisibility(View.VISIBLE);
        }
    }
}
