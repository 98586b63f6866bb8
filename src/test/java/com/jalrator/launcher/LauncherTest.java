package com.jalrator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.main;
import com.jalrator.list.app_view_list;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listLoadsIntoSixTabsByCategory() {
        main launcher = TestSupport.startMain().get();
        TabLayout tabs = launcher.findViewById(R.id.apptab);
        assertEquals(6, tabs.getTabCount());
        assertEquals("漫画", String.valueOf(tabs.getTabAt(1).getText()));
        int all = app_view_list.getAppsByCategory(0).size();
        int sum = 0;
        for (int c = 1; c <= 5; c++) sum += app_view_list.getAppsByCategory(c).size();
        assertEquals(all, sum);
        ViewPager2 pager = launcher.findViewById(R.id.appview);
        pager.setCurrentItem(1, false);
        RecyclerView comics = TestSupport.waitForList(pager);
        assertEquals(app_view_list.getAppsByCategory(1).size(), comics.getAdapter().getItemCount());
    }

    @Test
    public void entryOpensItsActivityWithJson() {
        Intent intent = TestSupport.openFromLauncher("com.jalrator.activity.download_manager");
        assertEquals("{}", intent.getStringExtra("json"));
    }
}
