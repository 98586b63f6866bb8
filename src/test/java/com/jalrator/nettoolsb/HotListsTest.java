/*
 * Drives the two tabbed list screens in Robolectric. Each test launches an activity, counts its
 * tabs, waits for a tab's page to show either its list or its empty text, then lays the list out
 * so rows exist and checks row texts and what a row click starts. page() and rows() are used as a
 * pair: page() waits for the fragment and its content, and rows() gives the RecyclerView a size.
 * The hot-list test pins the day through a system property, and unpinDay clears it after each test
 * so it does not carry over into later tests in the same JVM.
 */
package com.jalrator.nettoolsb;

import static com.jalrator.TestSupport.clip;
import static com.jalrator.TestSupport.first;
import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static com.jalrator.TestSupport.type;
import static com.jalrator.nettoolsb.NetB.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.jhrs;
import com.jalrator.activity.ranking;
import com.jalrator.activity.web;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tabbed lists: jhrs (hot lists) and ranking (device benchmark). */
@RunWith(RobolectricTestRunner.class)
public class HotListsTest {

    @After
    public void unpinDay() {
        System.clearProperty("stub.nettools-b.today");
    }

    /** The page of the given tab, once its list (or its empty text) is shown. */
    private static View page(FragmentActivity a, int position, int listId, int emptyId) {
        // A one-slot array lets the lambda hand the found view back out, since captured locals
        // must be effectively final.
        View[] page = new View[1];
        assertTrue(TestSupport.waitUntil(() -> {
            frames();
            // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which
            // here is the tab position. Until the pager has made that page, f or its view is null
            // and the wait goes on.
            androidx.fragment.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + position);
            page[0] = f == null ? null : f.getView();
            // Either view being visible means loading has finished, whether rows came back or not.
            return page[0] != null && (page[0].findViewById(listId).getVisibility() == View.VISIBLE
                    || page[0].findViewById(emptyId).getVisibility() == View.VISIBLE);
        }));
        return page[0];
    }

    private static RecyclerView rows(View page, int listId) {
        RecyclerView list = page.findViewById(listId);
        // Without an exact measure and layout the RecyclerView has no children, so getChildAt(0)
        // in the tests would return null. 1080 by 1920 gives it a phone-sized box.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void hotListsShowEachTabAndOpenAnItemInWeb() {
        // Fixes the day to 03-03, which the history-tab check at the end of this test depends on.
        System.setProperty("stub.nettools-b.today", "03-03");
        jhrs a = TestSupport.launch(jhrs.class).get();
        assertEquals(7, ((TabLayout) a.findViewById(R.id.jhrs_tab)).getTabCount());
        RecyclerView baidu = rows(page(a, 0, R.id.jhrs_recycler, R.id.jhrs_empty), R.id.jhrs_recycler);
        assertEquals(4, baidu.getAdapter().getItemCount());
        assertTrue(text(a, R.id.tv_update_time).startsWith("更新于 "));
        View top = baidu.getChildAt(0);
        assertEquals("1", ((TextView) top.findViewById(R.id.item_index)).getText().toString());
        // The hot count is shown scaled to 万 units rather than as a raw number.
        assertEquals("498万", ((TextView) top.findViewById(R.id.item_hot)).getText().toString());
        top.performClick();
        Intent open = started(a);
        assertEquals(web.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("weburl").startsWith("https://m.baidu.com/s?word="));

        RecyclerView sspai = rows(page(a, 5, R.id.jhrs_recycler, R.id.jhrs_empty), R.id.jhrs_recycler);
        // Rows on tab 5 hide the hot count instead of showing it.
        assertEquals(View.GONE, sspai.getChildAt(0).findViewById(R.id.item_hot).getVisibility());
        // No event on 03-03 in the table: the history tab says so.
        View history = page(a, 6, R.id.jhrs_recycler, R.id.jhrs_empty);
        assertEquals("暂无数据", tv(history.findViewById(R.id.jhrs_empty)));
    }

    @Test
    public void rankingShowsEachDeviceTypeByScore() {
        ranking a = TestSupport.launch(ranking.class).get();
        assertEquals(4, ((TabLayout) a.findViewById(R.id.ranking_tab)).getTabCount());
        RecyclerView phones = rows(page(a, 0, R.id.ranking_recycler, R.id.ranking_empty), R.id.ranking_recycler);
        assertEquals(4, phones.getAdapter().getItemCount());
        View top = phones.getChildAt(0);
        assertEquals("示例手机 Alpha 5 Pro", tv(top.findViewById(R.id.item_model)));
        // The total score is shown with thousands separators.
        assertEquals("1,948,269", tv(top.findViewById(R.id.item_total)));
        RecyclerView cars = rows(page(a, 3, R.id.ranking_recycler, R.id.ranking_empty), R.id.ranking_recycler);
        // Tab 3 has two entries against four on tab 0, so each tab loads its own device type.
        assertEquals(2, cars.getAdapter().getItemCount());
    }

    private static String tv(View v) {
        return ((TextView) v).getText().toString();
    }
}
