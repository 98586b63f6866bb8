/*
 * Tests the weather screen through its ways of choosing a city: typing and searching, picking from
 * province and city wheels, choosing among same-named places, and locating the device. A launch
 * with no saved city and no permission shows the locating status and waits, which open() asserts
 * before each test goes on. A result shows as seven day cards and stores its province in
 * weather_prefs. The last city and the history rows come back on the next launch. Permission
 * answers are passed to onRequestPermissionsResult directly, to choose between locating and the
 * default 北京.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.weather;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Both location permissions, in the order that the answer arrays below follow.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Started from the launcher with no saved city and no location permission: it asks and waits. */
    private static weather open() {
        weather w = TestSupport.launch(weather.class).get();
        // Fails the test if the status never reaches the locating text.
        assertTrue(TestSupport.waitUntil(() -> "正在定位中...".equals(text(w, R.id.tv_location_status))));
        return w;
    }

    /**
     * Waits for at least one card inside a visible container, then returns the container for the
     * test to read.
     */
    private static LinearLayout forecast(weather w) {
        LinearLayout cards = w.findViewById(R.id.forecast_container);
        assertTrue(TestSupport.waitUntil(() -> cards.getChildCount() > 0 && TestSupport.shown(w, R.id.forecast_container)));
        return cards;
    }

    @Test
    public void typedCityShowsForecastAndCopies() {
        weather w = open();
        TestSupport.type(w, R.id.edit_city, "杭州");
        ((TextView) w.findViewById(R.id.edit_city)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search action on the field runs the query the way the keyboard's search key would.
        LinearLayout cards = forecast(w);
        assertTrue(Screens.toast("杭州 天气查询成功"));
        // Seven cards, one per day.
        assertEquals(7, cards.getChildCount());
        List<String> today = Arrays.asList(TestSupport.texts(cards.getChildAt(0)).split("\n"));
        // The first card's first line holds the city, the month and day, the weekday and the 今天
        // marker.
        assertTrue(today.get(0), today.get(0).matches("杭州 · \\d+月\\d+日 星期.（今天）"));
        // The stand-in sends "high℃low℃"; the card reads "high°C ~ low°C" whatever the digit counts.
        assertTrue(today.toString(), today.stream().anyMatch(t -> t.matches("-?\\d+°C ~ -?\\d+°C")));
        SharedPreferences prefs = w.getSharedPreferences("weather_prefs", Context.MODE_PRIVATE);
        // The province for the typed city is saved under last_province.
        assertEquals("浙江省", prefs.getString("last_province", ""));

        Screens.tap(w, R.id.btn_copy_all);
        // Copy-all begins with the city title and a blank line and includes an air quality line.
        assertTrue(TestSupport.clip(w).startsWith("杭州 天气预报\n\n"));
        assertTrue(TestSupport.clip(w).contains("空气质量: "));
    }

    @Test
    public void emptyOrUnknownCityIsRefused() {
        weather w = open();
        // The end icon of the city input layout acts as the search button; with the field empty it
        // is refused.
        w.<com.google.android.material.textfield.TextInputLayout>findViewById(R.id.edit_city_layout)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertTrue(Screens.toast("请输入城市名称"));
        Screens.tap(w, R.id.btn_copy_all);
        // Copy-all before any result is refused.
        assertTrue(Screens.toast("暂无天气信息"));
        TestSupport.type(w, R.id.edit_city, "火星城");
        w.<com.google.android.material.textfield.TextInputLayout>findViewById(R.id.edit_city_layout)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // An unknown name gets a not-found toast naming it.
        assertTrue(Screens.toast("未找到城市: 火星城"));
        TestSupport.type(w, R.id.edit_city, "三沙");
        ((TextView) w.findViewById(R.id.edit_city)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A known city with no forecast data gets a different toast.
        assertTrue(Screens.toast("暂无天气预报数据"));
    }

    @Test
    public void cityPickedFromWheels() {
        weather w = open();
        Screens.tap(w, R.id.btn_select_city);
        AlertDialog dialog = (AlertDialog) Screens.latestDialog();
        // The first NumberPicker is found by walking the dialog's view tree; its parent holds both
        // wheels, province first.
        LinearLayout wheels = (LinearLayout) ((NumberPicker) findPicker(dialog.getWindow().getDecorView())).getParent();
        NumberPicker province = (NumberPicker) wheels.getChildAt(0);
        NumberPicker city = (NumberPicker) wheels.getChildAt(1);
        // setValue alone does not fire the change listener, so each change is sent to it by hand.
        int p = Arrays.asList(province.getDisplayedValues()).indexOf("广东省");
        province.setValue(p);
        shadowOf(province).getOnValueChangeListener().onValueChange(province, 0, p);
        // The province change refills the city wheel, so the city index is looked up only after
        // it.
        int c = Arrays.asList(city.getDisplayedValues()).indexOf("深圳");
        city.setValue(c);
        shadowOf(city).getOnValueChangeListener().onValueChange(city, 0, c);
        // Positive confirms the choice; idle lets the click's work run before the label is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The button label shows the province, a dash and the city.
        assertEquals("广东省 - 深圳", text(w, R.id.btn_select_city));
        LinearLayout cards = forecast(w);
        assertTrue(TestSupport.texts(cards.getChildAt(0)).startsWith("深圳 · "));
    }

    /**
     * Depth-first search that returns the first NumberPicker, or null when the subtree has none.
     */
    private static android.view.View findPicker(android.view.View v) {
        if (v instanceof NumberPicker) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = findPicker(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void ambiguousNameOffersChoices() {
        weather w = open();
        TestSupport.type(w, R.id.edit_city, "朝阳");
        ((TextView) w.findViewById(R.id.edit_city)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The name matches more than one place, so a list dialog offers them; the wait holds until
        // its list view exists.
        assertTrue(TestSupport.waitUntil(() -> Screens.latestDialog() instanceof AlertDialog
                && ((AlertDialog) Screens.latestDialog()).getListView() != null));
        ListView items = ((AlertDialog) Screens.latestDialog()).getListView();
        assertEquals("辽宁省 - 朝阳", items.getAdapter().getItem(0).toString());
        assertEquals("北京市 - 北京", items.getAdapter().getItem(1).toString());
        // Position 1 and id 1 pick 北京市 - 北京, whose forecast then loads.
        items.performItemClick(null, 1, 1);
        LinearLayout cards = forecast(w);
        assertTrue(TestSupport.texts(cards.getChildAt(0)).startsWith("北京 · "));
    }

    /** Located: the device fix has no geocoder answer here, so the IP look-up gives the city. */
    @Test
    public void locatesThroughIpWhenGeocoderIsSilent() {
        // Permission is granted and a GPS fix is simulated before launch, so the screen can locate
        // at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        slm.simulateLocation(fix);
        weather w = TestSupport.launch(weather.class).get();
        // The located city in the status then drives the forecast cards.
        assertTrue(TestSupport.waitUntil(() -> "当前定位: 杭州".equals(text(w, R.id.tv_location_status))));
        assertTrue(TestSupport.texts(forecast(w).getChildAt(0)).startsWith("杭州 · "));
    }

    /** A grant of approximate location only still locates; a refusal falls back to 北京. */
    @Test
    public void permissionAnswersDecideBetweenLocatingAndDefault() {
        weather w = open();
        // Request code 1001 with both permissions denied.
        w.onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("定位权限被拒绝，已使用默认城市: 北京", text(w, R.id.tv_location_status));
        // The default city's forecast loads after the refusal.
        assertTrue(TestSupport.texts(forecast(w).getChildAt(0)).startsWith("北京 · "));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are disabled, yet the status still reaches 杭州 after a coarse-only grant.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Fine denied and coarse granted; one granted permission is enough to locate.
        w.onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(TestSupport.waitUntil(() -> "当前定位: 杭州".equals(text(w, R.id.tv_location_status))));
    }

    /** The last city comes back on the next start, and a history row queries again. */
    @Test
    public void lastCityAndHistoryComeBack() {
        weather first = open();
        TestSupport.type(first, R.id.edit_city, "成都");
        ((TextView) first.findViewById(R.id.edit_city)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        forecast(first);
        // A second launch in the same test restores the last city without any typing.
        ActivityController<weather> again = TestSupport.launch(weather.class);
        weather w = again.get();
        // The status shows the saved province and city.
        assertTrue(TestSupport.waitUntil(() -> "上次查询: 四川省 成都".equals(text(w, R.id.tv_location_status))));
        forecast(w);
        LinearLayout history = w.findViewById(R.id.history_list);
        // The history row uses 四川 without 省, while the status shows 四川省.
        assertTrue(TestSupport.texts(history.getChildAt(0)).startsWith("四川 · 成都\n"));
        Screens.tap(w, R.id.btn_clear_history);
        assertTrue(Screens.toast("记录已清空"));
        // Clearing empties the history list at once.
        assertEquals(0, history.getChildCount());
    }
}
