/*
 * Tests the launcher activity main. It covers the app list split into category tabs, the
 * favourites strip with its JSON file and drag reordering, the weather and web search cards,
 * in-app search, the settings menu, the daily unlock gate with rewarded ads, and the storage check
 * on the download entry. Static state is shared between activities and tests, including
 * app_view_list's cache and HTTP client, main.fxtxt and RewardingAds, which adsOff switches off
 * after every test. Tests that expect the gate call TestSupport.host and build main without
 * TestSupport.unlockToday. The helpers confirm, chooseSetting and chooseItem click through the
 * shown AlertDialog and idle, so results are visible before the assertions run.
 */
package com.jalrator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.hzhj.openads.RewardingAds;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.download_manager;
import com.jalrator.activity.main;
import com.jalrator.activity.web;
import com.jalrator.list.app_view_list;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void adsOff() {
        // RewardingAds is switched on by a single test and would otherwise stay on for the tests
        // that follow.
        RewardingAds.off();
    }

    @Test
    public void listLoadsIntoSixTabsByCategory() {
        main launcher = TestSupport.startMain().get();
        TabLayout tabs = launcher.findViewById(R.id.apptab);
        assertEquals(6, tabs.getTabCount());
        assertEquals("漫画", String.valueOf(tabs.getTabAt(1).getText()));
        // Category 0 is expected to hold as many apps as categories 1 to 5 together, and tab 1
        // shows category 1.
        int all = app_view_list.getAppsByCategory(0).size();
        int sum = 0;
        for (int c = 1; c <= 5; c++) sum += app_view_list.getAppsByCategory(c).size();
        assertEquals(all, sum);
        ViewPager2 pager = launcher.findViewById(R.id.appview);
        // Switching without smooth scrolling selects the page at once. Its list is then fetched
        // with TestSupport.waitForList before its count is compared.
        pager.setCurrentItem(1, false);
        RecyclerView comics = TestSupport.waitForList(pager);
        assertEquals(app_view_list.getAppsByCategory(1).size(), comics.getAdapter().getItemCount());
    }

    @Test
    public void failedLoadShowsToast() throws Exception {
        // Reflection reaches the private static fields. Clearing sAllAppsCache and installing a
        // client whose interceptor throws IOException on every call makes the launcher's list load
        // fail.
        Field cache = app_view_list.class.getDeclaredField("sAllAppsCache");
        Field client = app_view_list.class.getDeclaredField("sHttpClient");
        cache.setAccessible(true);
        client.setAccessible(true);
        cache.set(null, null);
        client.set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());
        try {
            TestSupport.host();
            // The day is unlocked here so that the list failure, not the gate, is what the test
            // observes.
            TestSupport.unlockToday();
            Robolectric.buildActivity(main.class).setup();
            assertTrue(TestSupport.waitUntil(() -> "应用列表加载失败，请检查网络后重试".equals(TestSupport.lastToast())));
            assertTrue(app_view_list.getAppsByCategory(0).isEmpty());
        } finally {
            // The client is reset to null even when an assertion fails, so later tests do not keep
            // the failing client.
            client.set(null, null);
        }
    }

    @Test
    public void entriesOpenTheirScreens() {
        Intent native0 = TestSupport.openFromLauncher("com.jalrator.activity.download_manager");
        // The native download_manager entry is expected to pass a json extra of {}.
        assertEquals("{}", native0.getStringExtra("json"));
        main launcher = TestSupport.startMain().get();
        // Entries of apptype 1 are expected to open web with the entry's address as weburl.
        Intent page = TestSupport.tapEntry(launcher, app -> app.getApptype() == 1);
        assertEquals(web.class.getName(), page.getComponent().getClassName());
        assertEquals("https://app.example/help.html", page.getStringExtra("weburl"));
    }

    @Test
    public void favouritesAddShowPersistAndRemove() throws Exception {
        main launcher = TestSupport.startMain().get();
        String title = app_view_list.getAppsByCategory(0).get(0).getApptitle();
        RecyclerView list = TestSupport.scrollToEntry(launcher, 0);
        // A long press on the first app row asks whether to add it to favourites. Confirming fills
        // the strip and hides the empty hint.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        confirm("收藏");
        RecyclerView strip = launcher.findViewById(R.id.likeapplist);
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, launcher.findViewById(R.id.tv_empty_fav).getVisibility());
        // Favourites are saved as likeapp.json in external files. The main rebuilt below reads
        // that file and shows the one entry again.
        File file = new File(launcher.getExternalFilesDir(null), "likeapp.json");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(title));

        main again = TestSupport.startMain().get();
        RecyclerView strip2 = again.findViewById(R.id.likeapplist);
        assertEquals(1, strip2.getAdapter().getItemCount());
        TestSupport.idle();
        // A long press on a strip entry offers removal. After confirming, both the adapter and the
        // file drop the title.
        strip2.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        confirm("取消收藏");
        assertEquals(0, strip2.getAdapter().getItemCount());
        assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(title));
    }

    @Test
    public void dragModeReordersAndSaves() throws Exception {
        main launcher = TestSupport.startMain().get();
        RecyclerView list = TestSupport.scrollToEntry(launcher, 0);
        // Two favourites are needed so the strip has two rows to swap.
        for (int i = 0; i < 2; i++) {
            TestSupport.scrollToEntry(launcher, i).findViewHolderForAdapterPosition(i).itemView.performLongClick();
            confirm("收藏");
        }
        String first = app_view_list.getAppsByCategory(0).get(0).getApptitle();
        ((SwitchMaterial) launcher.findViewById(R.id.switch_drag)).setChecked(true);
        RecyclerView strip = launcher.findViewById(R.id.likeapplist);
        TestSupport.idle();
        // ItemTouchHelper keeps its callback in the private field mCallback. Reflection gets
        // main's helper and then that callback, so the drag is driven through onMove and clearView
        // without touch events.
        Field helperField = main.class.getDeclaredField("itemTouchHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helperField.get(launcher));
        RecyclerView.ViewHolder a = strip.findViewHolderForAdapterPosition(0), b = strip.findViewHolderForAdapterPosition(1);
        callback.onMove(strip, a, b);
        // clearView ends the drag and is expected to save the new order. The check then finds the
        // first app's title later in the JSON than the second app's apptitle entry.
        callback.clearView(strip, a);
        String saved = new String(Files.readAllBytes(new File(launcher.getExternalFilesDir(null), "likeapp.json").toPath()), "UTF-8");
        assertTrue(saved.indexOf(first) > saved.indexOf("apptitle\":\"" + app_view_list.getAppsByCategory(0).get(1).getApptitle()));
        strip.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertNull("long-press is off while dragging", TestSupport.shownDialog());
    }

    @Test
    public void weatherCardShowsConfiguredCity() {
        main launcher = TestSupport.startMain().get();
        TextView city = launcher.findViewById(R.id.tv_weather_city);
        // Before any city is set, the card shows the placeholder text.
        assertEquals("未配置地区", city.getText().toString());
        launcher.findViewById(R.id.card_weather).performClick();
        AlertDialog dialog = (AlertDialog) TestSupport.shownDialog();
        ((TextView) dialog.findViewById(R.id.edit_city)).setText("北京");
        ((SwitchMaterial) dialog.findViewById(R.id.sw_extended)).setChecked(true);
        ((SwitchMaterial) dialog.findViewById(R.id.sw_forecast)).setChecked(true);
        // Saving with the extended and forecast switches on is expected to show the AQI and a
        // forecast line starting with a weekday, while the indices row stays gone.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView temp = launcher.findViewById(R.id.tv_weather_temp);
        // Weather arrives asynchronously, and a temperature ending in the degree sign marks a
        // finished load.
        assertTrue(TestSupport.waitUntil(() -> temp.getText().toString().endsWith("°")));
        assertEquals("北京", city.getText().toString());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.tv_weather_aqi).getVisibility());
        assertTrue(((TextView) launcher.findViewById(R.id.tv_weather_forecast)).getText().toString().startsWith("📅 周"));
        assertEquals(View.GONE, launcher.findViewById(R.id.tv_weather_indices).getVisibility());

        // A city the service does not know: its error is shown, not drawn as weather.
        launcher.findViewById(R.id.card_weather).performClick();
        dialog = (AlertDialog) TestSupport.shownDialog();
        ((TextView) dialog.findViewById(R.id.edit_city)).setText("火星");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // For an unknown city the temperature shows the failure text, and the description shows
        // the service's error with the city name rather than weather.
        assertTrue(TestSupport.waitUntil(() -> "加载失败".equals(temp.getText().toString())));
        assertEquals("未找到城市: 火星", ((TextView) launcher.findViewById(R.id.tv_weather_desc)).getText().toString());
    }

    @Test
    public void webSearchShowsResultsOrEmptyOrAsksForKeyword() {
        main launcher = TestSupport.startMain().get();
        launcher.findViewById(R.id.card_search).performClick();
        Dialog dialog = TestSupport.shownDialog();
        TextView edit = dialog.findViewById(R.id.edit_search);
        View go = dialog.findViewById(R.id.btn_do_search);
        // Searching with an empty field only toasts a prompt and sends no request.
        go.performClick();
        assertEquals("请输入搜索关键词", TestSupport.lastToast());
        edit.setText("天气");
        go.performClick();
        LinearLayout results = dialog.findViewById(R.id.search_results);
        // The keyword is expected to produce three result rows. Clicking the first opens web at a
        // baike.example address.
        assertTrue(TestSupport.waitUntil(() -> results.getChildCount() == 3));
        assertTrue(TestSupport.texts(results).contains("天气 - baike.example"));
        results.getChildAt(0).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertTrue(opened.getStringExtra("weburl").startsWith("https://baike.example/"));
        edit.setText("无结果");
        go.performClick();
        View empty = dialog.findViewById(R.id.tv_search_empty);
        // A keyword with no hits shows the empty view, which appears only after the request
        // answers.
        assertTrue(TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE));
    }

    @Test
    public void appSearchFiltersByTitleOrDesc() {
        main launcher = TestSupport.startMain().get();
        launcher.findViewById(R.id.searchapp).performClick();
        Dialog dialog = TestSupport.shownDialog();
        RecyclerView result = dialog.findViewById(R.id.rv_search_result);
        ((TextView) dialog.findViewById(R.id.et_search)).setText("COSPLAY");
        // The filter runs as the text changes, without any search button, so counts are checked
        // right after setText.
        assertEquals(1, result.getAdapter().getItemCount());
        ((TextView) dialog.findViewById(R.id.et_search)).setText("没有这个应用");
        assertEquals(0, result.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_search_empty).getVisibility());
    }

    @Test
    public void settingsMenu() {
        main launcher = TestSupport.startMain().get();
        // Settings such as share read the static main.fxtxt, so the test waits for it to be filled
        // before opening the menu.
        waitForConfig();
        chooseSetting(launcher, 0);
        // Setting 0 is expected to report, in its dialog, that the app is already up to date.
        assertTrue(TestSupport.texts(TestSupport.shownDialog().getWindow().getDecorView()).contains("已是最新版本！"));

        chooseSetting(launcher, 1);
        // Setting 1 opens web at the group page's address.
        assertEquals("https://app.example/qqun.html", shadowOf(launcher).getNextStartedActivity().getStringExtra("weburl"));

        chooseSetting(launcher, 3);
        chooseItem(1);
        // Setting 3 opens a list whose second item starts a chooser. The share intent wrapped in
        // it carries main.fxtxt as its text.
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.fxtxt, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(main.fxtxt.startsWith("工具箱下载"));

        chooseSetting(launcher, 2);
        // Picking color 2 stores index 2 in the theme_config preferences. A newly built main then
        // resolves colorPrimary to the ARGB value asserted below.
        TestSupport.shownDialog().findViewById(R.id.color_2).performClick();
        assertEquals(2, launcher.getSharedPreferences("theme_config", 0).getInt("theme_index", -1));
        main green = Robolectric.buildActivity(main.class).setup().get();
        assertEquals(0xFF4CAF50, MaterialColors.getColor(green, com.google.android.material.R.attr.colorPrimary, 0));
    }

    @Test
    public void unlockGateShowsAndAdsFailWithoutAdNetwork() {
        TestSupport.host();
        main launcher = Robolectric.buildActivity(main.class).setup().get();
        // The gate is awaited by its text. With ads off, watching is expected to fail with a
        // toast, leave the gate showing and write no unlock file.
        Dialog gate = waitForGate();
        gate.findViewById(R.id.btn_watch_ad).performClick();
        assertTrue(TestSupport.waitUntil(() -> "广告加载失败，请重试".equals(TestSupport.lastToast())));
        assertTrue(gate.isShowing());
        assertFalse(new File(launcher.getExternalFilesDir(null), "unlock/ad_unlock.dat").exists());
    }

    @Test
    public void unlockedTodayShowsNoGate() {
        TestSupport.startMain();
        waitForConfig();
        Dialog d = TestSupport.shownDialog();
        // Some other dialog may be showing, so the check passes when there is no dialog or when
        // the shown one lacks the gate's text.
        assertTrue(d == null || !TestSupport.texts(d.getWindow().getDecorView()).contains("解锁使用"));
    }

    @Test
    public void rewardedAdsCompleteTheCountAndUnlockTheDay() throws Exception {
        // With ads on, each watch counts once. After the first, the progress text reads one done
        // and one left, and the second watch closes the gate.
        RewardingAds.on();
        TestSupport.host();
        main launcher = Robolectric.buildActivity(main.class).setup().get();
        Dialog gate = waitForGate();
        View watch = gate.findViewById(R.id.btn_watch_ad);
        watch.performClick();
        TextView progress = gate.findViewById(R.id.tv_ad_progress);
        assertTrue(TestSupport.waitUntil(() -> progress.getText().toString().equals("已完成 1 次，还需观看 1 次")));
        watch.performClick();
        assertTrue(TestSupport.waitUntil(() -> !gate.isShowing()));
        assertEquals("已完成全部广告，今日已解锁！", TestSupport.lastToast());
        File unlocked = new File(launcher.getExternalFilesDir(null), "unlock/ad_unlock.dat");
        // The unlock file holds today's date as yyyy-MM-dd in the default locale, compared after
        // trimming.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date()),
                new String(Files.readAllBytes(unlocked.toPath()), "UTF-8").trim());
    }

    @Test
    public void downloadEntryAsksForStoragePermission() {
        main launcher = TestSupport.startMain().get();
        launcher.findViewById(R.id.godownload).performClick();
        assertEquals(download_manager.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Setting the MANAGE_EXTERNAL_STORAGE app-op to MODE_IGNORED takes away all-files access.
        // The second click then starts no activity and shows the permission dialog.
        shadowOf(launcher.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                launcher.getApplicationInfo().uid, launcher.getPackageName(), AppOpsManager.MODE_IGNORED);
        launcher.findViewById(R.id.godownload).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        Dialog d = TestSupport.shownDialog();
        assertNotNull(d);
        assertTrue(TestSupport.texts(d.getWindow().getDecorView()).contains("需要存储权限"));
    }

    /**
     * Checks that the shown dialog contains title somewhere in its view tree, presses the positive
     * button, then idles so list and file updates land before the caller asserts.
     */
    private static void confirm(String title) {
        Dialog d = TestSupport.shownDialog();
        assertTrue(TestSupport.texts(d.getWindow().getDecorView()).contains(title));
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void chooseSetting(main launcher, int index) {
        // Opens the settings list from the appset button and picks the row at index.
        launcher.findViewById(R.id.appset).performClick();
        chooseItem(index);
    }

    private static void chooseItem(int index) {
        ListView items = ((AlertDialog) TestSupport.shownDialog()).getListView();
        // The adapter's own view for that row is passed to performItemClick, which runs the
        // dialog's item listener as a tap would. The same index is used for both position and ID.
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        TestSupport.idle();
    }

    private static void waitForConfig() {
        // Idling after fxtxt appears lets dialogs posted during startup show before the caller
        // reads shownDialog.
        assertTrue(TestSupport.waitUntil(() -> main.fxtxt != null && !main.fxtxt.isEmpty()));
        TestSupport.idle();
    }

    private static Dialog waitForGate() {
        // The one-element array lets the lambda hand back the dialog it found, because a lambda
        // may only capture effectively final locals.
        Dialog[] gate = new Dialog[1];
        assertTrue(TestSupport.waitUntil(() -> {
            gate[0] = TestSupport.shownDialog();
            return gate[0] != null && TestSupport.texts(gate[0].getWindow().getDecorView()).contains("解锁使用");
        }));
        return gate[0];
    }
}
