/*
 * Hosts a three-tab video screen: a list for one type id, then favourites, then history. onCreate
 * reads the type id, title and player mode from the JSON string in the "json" intent extra and
 * fills in defaults. It then builds the fragment list and the tab-title list in the same order, so
 * positions 0, 1 and 2 match in both. A ViewPager2 shows those fragments and a TabLayoutMediator
 * labels the tabs. Switching to the favourites or history tab calls refreshData on that fragment.
 */
package com.jalrator.activity.vod;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.activity.main;
import com.jalrator.fragment.vod.fav_fragment;
import com.jalrator.fragment.vod.history_fragment;
import com.jalrator.fragment.vod.list_fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class vod_main extends BaseActivity {
    private String typeId;
    private String pageTitle;
    private ViewPager2 viewPager;

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();
    // 为了能刷新页面，保存 Fragment 引用
    private fav_fragment favFragment;
    private history_fragment historyFragment;

    /**
     * Static, so the value outlives this activity and is shared by every reader; optInt gives 0
     * when player_mod is absent, and a failed parse leaves the previous value in place.
     */
    public static int PLAYER_MOD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.vod_main);

        try {
            JSONObject json = new JSONObject(getIntent().getStringExtra("json"));
            main.log(json + "");
            typeId = json.optString("type_id");
            pageTitle = json.optString("title");
            PLAYER_MOD = json.optInt("player_mod");
        } catch (JSONException e) {}

        if (pageTitle == null ||pageTitle.isEmpty()) pageTitle = "影视大全";
        // optString returns an empty string, never null, for a missing key, so typeId falls back
        // to 21 only when parsing threw before it was set; an empty type_id stays empty.
        if (typeId == null) typeId = "21";

        ((TextView) findViewById(R.id.tv_title)).setText(pageTitle);

        findViewById(R.id.end).setOnClickListener(v -> finish());
        findViewById(R.id.btn_search).setOnClickListener(v ->
                startActivity(new Intent(this, vod_search.class)));

        // 初始化为三个页面
        TabLayout tabLayout = findViewById(R.id.vod_tab);
        viewPager = findViewById(R.id.vod_viewpager);

        tabTitles.add("全部");
        tabTitles.add("收藏");
        tabTitles.add("历史");

        // 加入 Fragment
        fragments.add(list_fragment.newInstance(typeId));
        // After recreation the adapter shows the fragments restored under tags "f" + position.
        Fragment restoredFav = getSupportFragmentManager().findFragmentByTag("f1");
        Fragment restoredHistory = getSupportFragmentManager().findFragmentByTag("f2");
        // The restored instances are reused because onPageSelected calls refreshData through these
        // fields, and a new instance would not be the one on screen.
        favFragment = restoredFav instanceof fav_fragment ? (fav_fragment) restoredFav : new fav_fragment();
        historyFragment = restoredHistory instanceof history_fragment
                ? (history_fragment) restoredHistory : new history_fragment();
        fragments.add(favFragment);
        fragments.add(historyFragment);

        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull @Override public Fragment createFragment(int position) {
                // Returns the prebuilt instance rather than creating one, so the held favFragment
                // and historyFragment are the pages actually shown.
                return fragments.get(position);
            }
            @Override public int getItemCount() { return fragments.size(); }
        });
        // The limit equals the page count, which is 3, so swiping between tabs destroys no page.
        viewPager.setOffscreenPageLimit(fragments.size());

        // 切换页面时自动刷新收藏和历史数据
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Positions 1 and 2 must match the order in which the fragments were added above.
                if (position == 1 && favFragment != null) {
                    favFragment.refreshData();
                }
                if (position == 2 && historyFragment != null) {
                    historyFragment.refreshData();
                }
            }
        });

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(tabTitles.get(position))).attach();
    }
}
