/*
 * Shows a city's multi-day weather forecast, picked by typing, by a two-wheel province/city picker
 * built from a bundled asset, by device location, or from a stored history. On start a
 * single-thread executor parses the asset into cityData, and then, back on the main thread,
 * initFirstQuery either repeats the last saved city or starts location. Location runs on the
 * executor: a last-known or live device fix is reverse-geocoded, with an IP lookup and then
 * DEFAULT_CITY as fallbacks. Every path ends in queryWeather, whose asynchronous HTTP reply is
 * checked against queryGeneration so only the newest query updates the screen. A successful reply
 * draws forecast cards, builds copy text, and updates the saved last city and the history list in
 * SharedPreferences.
 */
package com.jalrator.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class weather extends BaseActivity {

    /**
     * Base of the weather request; queryWeather appends the URL-encoded city as the msg parameter
     * and a fixed b=1 parameter.
     */
    private static final String API_URL = "https://api.zxki.cn/api/tianqi";
    private static final String PREF_NAME = "weather_prefs";
    /**
     * KEY_LAST_CITY and KEY_LAST_PROVINCE hold the last successful query, which initFirstQuery
     * restores on the next start.
     */
    private static final String KEY_LAST_CITY = "last_city";
    private static final String KEY_LAST_PROVINCE = "last_province";
    /**
     * Holds a JSON array string of history entries, newest first, each with city, province,
     * summary and time fields.
     */
    private static final String KEY_HISTORY = "history";
    /**
     * Upper bound on stored history entries, enforced in saveHistoryRecord while it copies the
     * older entries.
     */
    private static final int MAX_HISTORY = 20;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the location
     * permission request.
     */
    private static final int REQUEST_LOCATION = 1001;
    /**
     * City queried when neither device location nor the IP lookup yields a city, or when location
     * permission is refused.
     */
    private static final String DEFAULT_CITY = "北京";
    /**
     * Longest wait, in milliseconds, for a live fix when no last-known location exists; 8000 ms is
     * 8 seconds.
     */
    private static final int LOCATION_TIMEOUT_MS = 8000;

    private TextInputEditText editCity;
    private TextInputLayout editCityLayout;
    private MaterialButton btnSelectCity;
    private OkHttpClient client;
    private Handler handler;
    private ProgressBar progressBar;
    private TextView tvLocationStatus;
    private MaterialCardView locationCard, copyCard, historyCard;
    private LinearLayout forecastContainer, historyList;
    /**
     * Single worker thread for asset parsing and location lookups, so these run one after another
     * and off the main thread; it is shut down in onDestroy.
     */
    private ExecutorService executor;
    private SharedPreferences prefs;
    private ValueAnimator progressAnimator;
    /**
     * Set true when a query starts and false once the reply for the newest query has been handled.
     */
    private boolean isLoading = false;
    /**
     * Incremented by each queryWeather call; callbacks capture the value current at their start
     * and drop their result if a newer query has begun. For example, a reply for query 3 that
     * arrives after query 4 started is ignored.
     */
    private int queryGeneration = 0;
    private int currentProgress = 0;
    /**
     * Plain-text forecast built by showResult; it stays empty until the first success, which is
     * what the copy button checks.
     */
    private String copyText = "";

    /**
     * Maps province to city to district names, filled once from the asset; LinkedHashMap keeps
     * file order, so the pickers list provinces and cities in the order the file gives them.
     */
    private final LinkedHashMap<String, LinkedHashMap<String, List<String>>> cityData = new LinkedHashMap<>();
    /**
     * Stays empty until loadCityData finishes; the select button uses its length to tell whether
     * city data is ready.
     */
    private String[] provinceNames = new String[0];
    /**
     * Province of the current city, saved together with the last city; findProvince falls back to
     * it when a city is not found in cityData.
     */
    private String currentProvince = "";
    /**
     * Today's summary line from the most recent successful query, the same text that is stored in
     * history.
     */
    private String currentWeatherSummary = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.weather);

        // Every background result is posted back through this main-looper handler, because views
        // may only be touched on the main thread.
        handler = new Handler(Looper.getMainLooper());
        // The 15-second connect and read timeouts apply to both the weather request and the IP
        // lookup, which share this client.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        executor = Executors.newSingleThreadExecutor();
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // Views must be bound before listeners and the history list are set up, since both
        // dereference these fields.
        initViews();
        setListeners();
        // History is read from preferences at once, without waiting for city data.
        loadHistoryView();

        // Asset parsing runs off the main thread, and the first query is posted only afterwards,
        // so findProvince and the picker see a filled cityData.
        executor.execute(() -> {
            loadCityData();
            handler.post(this::initFirstQuery);
        });
    }

    /**
     * Binds the view fields and wires the buttons whose actions need no other setup.
     */
    private void initViews() {
        editCity = findViewById(R.id.edit_city);
        editCityLayout = findViewById(R.id.edit_city_layout);
        btnSelectCity = findViewById(R.id.btn_select_city);
        tvLocationStatus = findViewById(R.id.tv_location_status);
        locationCard = findViewById(R.id.location_card);
        forecastContainer = findViewById(R.id.forecast_container);
        copyCard = findViewById(R.id.copy_card);
        historyCard = findViewById(R.id.history_card);
        historyList = findViewById(R.id.history_list);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.end).setOnClickListener(v -> finish());

        // Both location buttons restart the same permission check and lookup.
        findViewById(R.id.btn_location).setOnClickListener(v -> autoLocateAndQuery());
        findViewById(R.id.btn_relocate).setOnClickListener(v -> autoLocateAndQuery());

        findViewById(R.id.btn_copy_all).setOnClickListener(v -> {
            if (!copyText.isEmpty()) {
                copyToClipboard(copyText);
            } else {
                Toasty.warning(this, "暂无天气信息", Toast.LENGTH_SHORT, true).show();
            }
        });

        findViewById(R.id.btn_clear_history).setOnClickListener(v -> {
            // Removes the whole history key, so later reads fall back to the default empty array.
            prefs.edit().remove(KEY_HISTORY).apply();
            historyList.removeAllViews();
            historyCard.setVisibility(View.GONE);
            Toasty.success(this, "记录已清空", Toast.LENGTH_SHORT, true).show();
        });
    }

    /**
     * The keyboard search action and the field's end icon both run the same trimmed-input query.
     * Only the icon warns on empty input; the search action consumes it silently.
     */
    private void setListeners() {
        editCity.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String city = editCity.getText() != null ? editCity.getText().toString().trim() : "";
                if (!city.isEmpty()) {
                    KeyboardUtils.hideSoftKeyboard(this);
                    queryWeather(city);
                }
                // Returning true marks the search action as handled, even when the input was
                // empty.
                return true;
            }
            return false;
        });

        editCityLayout.setEndIconOnClickListener(v -> {
            String city = editCity.getText() != null ? editCity.getText().toString().trim() : "";
            if (!city.isEmpty()) {
                KeyboardUtils.hideSoftKeyboard(this);
                queryWeather(city);
            } else {
                Toasty.warning(this, "请输入城市名称", Toast.LENGTH_SHORT, true).show();
            }
        });

        btnSelectCity.setOnClickListener(v -> {
            // provinceNames is replaced only after loadCityData has parsed the whole asset, so an
            // empty array means parsing is still running or has failed.
            if (provinceNames.length == 0) {
                Toasty.warning(this, "城市数据加载中，请稍后再试", Toast.LENGTH_SHORT, true).show();
                return;
            }
            showCityPickerDialog();
        });
    }

    /**
     * Expects a JSON object keyed by province, each value mapping city names to arrays of district
     * strings. It runs on the executor. On any error cityData may be left partly filled while
     * provinceNames stays empty, and a toast is posted to the main thread.
     */
    private void loadCityData() {
        try {
            InputStream is = getAssets().open("china_cities.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            // Decodes the asset bytes as UTF-8 so that non-ASCII names decode correctly.
            String json = new String(buffer, StandardCharsets.UTF_8);

            JSONObject root = new JSONObject(json);
            Iterator<String> provinceKeys = root.keys();
            while (provinceKeys.hasNext()) {
                String province = provinceKeys.next();
                JSONObject cities = root.getJSONObject(province);
                LinkedHashMap<String, List<String>> cityMap = new LinkedHashMap<>();
                Iterator<String> cityKeys = cities.keys();
                while (cityKeys.hasNext()) {
                    String city = cityKeys.next();
                    JSONArray districts = cities.getJSONArray(city);
                    List<String> districtList = new ArrayList<>();
                    for (int i = 0; i < districts.length(); i++) {
                        districtList.add(districts.getString(i));
                    }
                    cityMap.put(city, districtList);
                }
                cityData.put(province, cityMap);
            }
            // Snapshot of the province keys in file order; it is assigned last, so a parse that
            // fails partway never exposes province names.
            provinceNames = cityData.keySet().toArray(new String[0]);
        } catch (Exception e) {
            // Toasts must be shown on the main thread, hence the post from this worker thread.
            handler.post(() -> Toasty.error(this, "城市数据加载失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
        }
    }

    /**
     * Runs on the main thread after city data has loaded. A saved last city restores the text
     * field, the status line and, when a province was saved, the picker button label, and is then
     * queried directly; with no saved city, location starts instead.
     */
    private void initFirstQuery() {
        String lastCity = prefs.getString(KEY_LAST_CITY, "");
        String lastProvince = prefs.getString(KEY_LAST_PROVINCE, "");
        if (!lastCity.isEmpty()) {
            currentProvince = lastProvince;
            editCity.setText(lastCity);
            if (!lastProvince.isEmpty()) {
                btnSelectCity.setText(lastProvince + " - " + lastCity);
            }
            locationCard.setVisibility(View.VISIBLE);
            tvLocationStatus.setText("上次查询: " + (!lastProvince.isEmpty() ? lastProvince + " " : "") + lastCity);
            queryWeather(lastCity);
        } else {
            autoLocateAndQuery();
        }
    }

    // ==================== 城市滚轮选择 ====================

    private void showCityPickerDialog() {
        // Builds two side-by-side wheels; changing the province rebuilds the city wheel from
        // cityData and resets it to the first city. Selections live in one-element arrays so the
        // lambdas can update them. Only a non-empty city on OK fills the field, labels the button
        // and runs a query. The caller guarantees provinceNames is non-empty before this runs.
        final int padding = dpToPx(8);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        // Starts on the first province and its first city, matching the wheels' initial positions.
        final String[] selectedProvince = new String[]{provinceNames[0]};
        String[] initialCities = getCityNames(provinceNames[0]);
        final String[] selectedCity = new String[]{initialCities.length > 0 ? initialCities[0] : ""};

        NumberPicker pickerProvince = new NumberPicker(this);
        NumberPicker pickerCity = new NumberPicker(this);

        // A width of 0 with weight 1 splits the row evenly between the two wheels.
        int pickerWidth = 0;
        int pickerHeight = dpToPx(180);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                pickerWidth, pickerHeight, 1);
        params.setMargins(padding, 0, padding, 0);
        pickerProvince.setLayoutParams(params);
        // Blocking descendant focus keeps the wheel's inner text field from taking focus and
        // opening the keyboard.
        pickerProvince.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerProvince.setMinValue(0);
        pickerProvince.setMaxValue(provinceNames.length - 1);
        pickerProvince.setDisplayedValues(provinceNames);
        pickerProvince.setWrapSelectorWheel(true);

        pickerCity.setLayoutParams(params);
        pickerCity.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        updateNumberPicker(pickerCity, initialCities, 0);

        pickerProvince.setOnValueChangedListener((picker, oldVal, newVal) -> {
            String[] cities = getCityNames(provinceNames[newVal]);
            selectedProvince[0] = provinceNames[newVal];
            updateNumberPicker(pickerCity, cities, 0);
            // Resetting selectedCity matters here: without it, OK would keep a city from the
            // previously selected province.
            selectedCity[0] = cities.length > 0 ? cities[0] : "";
        });

        pickerCity.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Looks cities up by the stored province rather than by reading the province wheel;
            // these are the same value, because the province listener updates it first.
            String[] cities = getCityNames(selectedProvince[0]);
            // Guards the placeholder case: an empty province shows one '-' entry at index 0 while
            // cities is empty, so selectedCity stays empty and OK does nothing.
            if (newVal < cities.length) {
                selectedCity[0] = cities[newVal];
            }
        });

        layout.addView(pickerProvince);
        layout.addView(pickerCity);

        new AlertDialog.Builder(this)
                .setTitle("选择城市")
                .setView(layout)
                .setPositiveButton("确定", (dialog, which) -> {
                    String city = selectedCity[0];
                    if (!city.isEmpty()) {
                        editCity.setText(city);
                        btnSelectCity.setText(selectedProvince[0] + " - " + city);
                        queryWeather(city);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Returns the city names for a province in file order, or an empty array for an unknown
     * province.
     */
    private String[] getCityNames(String province) {
        LinkedHashMap<String, List<String>> cities = cityData.get(province);
        if (cities == null) return new String[0];
        return cities.keySet().toArray(new String[0]);
    }

    /**
     * NumberPicker needs its displayed array to cover the min..max range, so the order of these
     * steps matters: clear the displayed values, set the new range, then attach the new values.
     * With no values, the picker shows a single '-' placeholder.
     */
    private void updateNumberPicker(NumberPicker picker, String[] values, int selectedIndex) {
        if (values.length == 0) {
            picker.setMinValue(0);
            picker.setMaxValue(0);
            picker.setDisplayedValues(new String[]{"-"});
            return;
        }
        // Clearing first avoids an index mismatch while the range changes, for example when
        // growing from 5 names to 16 while the 5-entry array is still attached.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        // Clamps the selection into range; callers here always pass 0.
        picker.setValue(Math.min(selectedIndex, values.length - 1));
    }

    // ==================== 自动定位 ====================

    private void autoLocateAndQuery() {
        // Hides stale forecast output and shows a locating status. It then either asks for
        // permission, whose answer arrives in onRequestPermissionsResult, or locates at once.
        // Permission is requested only when neither fine nor coarse location is granted.
        locationCard.setVisibility(View.VISIBLE);
        tvLocationStatus.setText("正在定位中...");
        forecastContainer.setVisibility(View.GONE);
        copyCard.setVisibility(View.GONE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);
            // Stops here; onRequestPermissionsResult resumes the flow once the user answers.
            return;
        }
        getLocationAndQuery();
    }

    private void getLocationAndQuery() {
        // The device fix may wait for a live update, so it is taken on the executor too; the IP
        // lookup runs only when it yields no city.
            executor.execute(() -> {
                String city = getLocationCitySync();
                // The device city wins. The network lookup is a blocking HTTP call, which is
                // acceptable because this lambda runs on the executor.
                String netCity = city != null && !city.isEmpty() ? city : getCityFromNetwork();
                // Back on the main thread, a found city fills the field and status line and is
                // queried; otherwise DEFAULT_CITY is used with a failure status.
                handler.post(() -> {
                    if (netCity != null && !netCity.isEmpty()) {
                        tvLocationStatus.setText("当前定位: " + netCity);
                        editCity.setText(netCity);
                        queryWeather(netCity);
                    } else {
                        String fallback = DEFAULT_CITY;
                        tvLocationStatus.setText("定位失败，已使用默认城市: " + fallback);
                        editCity.setText(fallback);
                        queryWeather(fallback);
                    }
                });
            });
    }

    /**
     * Blocking, so it must run off the main thread: it can wait up to LOCATION_TIMEOUT_MS and
     * geocodes synchronously. It returns null when the service, permission, an enabled provider, a
     * fix or a geocoded name is missing, and any exception also yields null.
     */
    private String getLocationCitySync() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;

            // Checked again here because this runs later on a worker thread, and the location
            // calls that follow require a granted permission.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            // Prefers GPS when it is enabled, otherwise the network provider.
            String provider = null;
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if (provider == null) return null;

            // A cached fix avoids any waiting; only when none exists does the code register for a
            // live update.
            Location location = lm.getLastKnownLocation(provider);
            if (location == null) {
                // The listener fires on the main looper while this worker thread waits on lock;
                // the result array carries the fix across the two threads.
                final Object lock = new Object();
                final Location[] result = new Location[1];
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location loc) {
                        synchronized (lock) {
                            result[0] = loc;
                            // Wakes the waiting worker as soon as the first fix arrives.
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                // A minimum time and distance of zero asks for the first available update.
                // Delivery on the main looper means the listener never needs this waiting thread
                // to run.
                lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                try {
                    synchronized (lock) {
                        // Waits at most 8000 ms; a timeout leaves result[0] null.
                        lock.wait(LOCATION_TIMEOUT_MS);
                    }
                } finally {
                    // Always runs after the wait, whether it timed out, was notified or was
                    // interrupted, so the listener never outlives this call.
                    lm.removeUpdates(listener);
                }
                // A null here after a timeout falls through to the final return null.
                location = result[0];
            }

            if (location != null) {
                return reverseGeocode(location.getLatitude(), location.getLongitude());
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Takes the first address for the coordinates and uses its locality, then its sub-admin area,
     * then its admin area, whichever is first non-empty. A trailing 市 character is dropped, as
     * getCityFromNetwork also does; for example, a three-character name ending in 市 becomes two
     * characters. The Chinese locale asks the geocoder for Chinese names.
     */
    private String reverseGeocode(double lat, double lng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.CHINESE);
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address addr = addresses.get(0);
                String city = addr.getLocality();
                if (city == null || city.isEmpty()) city = addr.getSubAdminArea();
                if (city == null || city.isEmpty()) city = addr.getAdminArea();
                if (city != null && city.endsWith("市")) {
                    city = city.substring(0, city.length() - 1);
                }
                return city;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * A blocking synchronous HTTP call, run on the executor. It accepts only a JSON reply whose
     * code is 200 and whose data.city is non-empty, and strips a trailing 市 as reverseGeocode
     * does. Any other shape, a network error or a parse error gives null.
     */
    private String getCityFromNetwork() {
        try {
            Request req = new Request.Builder()
                    .get()
                    .header("User-Agent", main.User_Agent)
                    .url("https://api.zxki.cn/api/ip")
                    .build();

            Response resp = client.newCall(req).execute();
            if (resp.body() != null) {
                String body = resp.body().string().trim();
                JSONObject json = new JSONObject(body);
                if (json.optInt("code", -1) == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        String city = data.optString("city", "");
                        if (!city.isEmpty() && city.endsWith("市")) {
                            city = city.substring(0, city.length() - 1);
                        }
                        if (!city.isEmpty()) return city;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // ==================== 查询天气 ====================

    private void queryWeather(String city) {
        // Each call takes a new generation number, clears old results and starts the progress bar
        // before sending. Every callback posts to the main thread and first compares its captured
        // gen with queryGeneration. This way a slower earlier reply can neither overwrite the
        // results of a later query nor hide its progress bar.
        final int gen = ++queryGeneration;
        isLoading = true;
        forecastContainer.removeAllViews();
        forecastContainer.setVisibility(View.GONE);
        copyCard.setVisibility(View.GONE);
        showProgress(true);

        try {
            // Percent-encodes the city as UTF-8 for the query string; UTF-8 is always supported,
            // so the catch is not expected to run.
            city = URLEncoder.encode(city, "UTF-8");
        } catch (Exception ignored) {
        }

        String url = API_URL + "?msg=" + city + "&b=1";

        Request request = new Request.Builder()
                .get()
                .header("User-Agent", main.User_Agent)
                .url(url)
                .build();

        // enqueue runs the call on OkHttp's own threads, so both callbacks run off the main thread
        // and must post to the handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    if (gen != queryGeneration) return;
                    isLoading = false;
                    showProgress(false);
                    Toasty.error(weather.this, "查询失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body ends the query with an error toast and hides the progress bar.
                if (response.body() == null) {
                    handler.post(() -> {
                        if (gen != queryGeneration) return;
                        isLoading = false;
                        showProgress(false);
                        Toasty.error(weather.this, "服务器返回为空", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }
                try {
                    // string() reads the body here, on the callback thread; only the parsed JSON
                    // is handed to the main thread.
                    String body = response.body().string().trim();
                    JSONObject json = new JSONObject(body);
                    handler.post(() -> {
                        if (gen == queryGeneration) handleResponse(json);
                    });
                } catch (JSONException e) {
                    handler.post(() -> {
                        if (gen == queryGeneration) Toasty.error(weather.this, "数据解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                    });
                } finally {
                    // This post is queued after the result or error post, and the main looper runs
                    // posts in order, so the progress bar hides only after handleResponse has run.
                    handler.post(() -> {
                        if (gen != queryGeneration) return;
                        isLoading = false;
                        showProgress(false);
                    });
                }
            }
        });
    }

    /**
     * A select_city status carries a list of candidates to choose from. Everything else, including
     * errors, goes to showResult, which checks for success itself.
     */
    private void handleResponse(JSONObject json) {
        String status = json.optString("status", "");
        if ("select_city".equals(status)) {
            showSelectCityDialog(json);
        } else {
            showResult(json);
        }
    }

    /**
     * Lists each candidate as 'province - city' and re-queries with the chosen city name alone.
     * cityList stays aligned with items by index, which is why an unreadable entry still adds a
     * placeholder to both.
     */
    private void showSelectCityDialog(JSONObject json) {
        JSONArray data = json.optJSONArray("data");
        if (data == null || data.length() == 0) {
            Toasty.warning(this, "未找到匹配的城市", Toast.LENGTH_SHORT, true).show();
            return;
        }
        final List<String> cityList = new ArrayList<>();
        String[] items = new String[data.length()];
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject obj = data.getJSONObject(i);
                String prov = obj.optString("province", "");
                String city = obj.optString("city", "");
                items[i] = prov + " - " + city;
                cityList.add(city);
            } catch (JSONException e) {
                items[i] = "未知";
                // Keeps both lists the same length; picking this entry sends the placeholder text
                // as the query.
                cityList.add("未知");
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("请选择城市")
                .setItems(items, (dialog, which) -> {
                    String city = cityList.get(which);
                    editCity.setText(city);
                    queryWeather(city);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Requires status success and a non-empty weather_forecast array. Each day becomes a card plus
     * a line of copy text, and the first day also supplies the summary stored in history. The
     * query field from the reply, not the typed text, is what gets saved as the last city and used
     * as the history key.
     */
    private void showResult(JSONObject json) {
        String status = json.optString("status", "");
        String query = json.optString("query", "");

        if (!"success".equals(status)) {
            // Error text prefers msg, then message, then a generic fallback.
            String msg = json.optString("msg", json.optString("message", "查询失败"));
            Toasty.error(this, msg, Toast.LENGTH_LONG, true).show();
            return;
        }

        JSONArray forecast = json.optJSONArray("weather_forecast");
        if (forecast == null || forecast.length() == 0) {
            Toasty.warning(this, "暂无天气预报数据", Toast.LENGTH_SHORT, true).show();
            return;
        }

        forecastContainer.removeAllViews();
        StringBuilder sb = new StringBuilder();
        sb.append(query).append(" 天气预报\n\n");

        String todayWeather = "";
        String todayTemp = "";
        String todayAqi = "";

        for (int i = 0; i < forecast.length(); i++) {
            try {
                JSONObject day = forecast.getJSONObject(i);
                String date = day.optString("date", "");
                String tempRaw = day.optString("temperature", "");
                String weather = day.optString("weather", "");
                String wind = day.optString("wind", "");
                String airQuality = day.optString("air_quality", "");

                String temp = parseTemperature(tempRaw);

                // Only index 0 is treated as today, and its card also shows the city name.
                View card = createForecastCard(i == 0, query, date, temp, weather, wind, airQuality);
                forecastContainer.addView(card);

                sb.append(date).append("  ").append(weather);
                sb.append("  ").append(temp);
                sb.append("  ").append(wind);
                sb.append("  空气质量: ").append(airQuality).append("\n");

                if (i == 0) {
                    todayWeather = weather;
                    todayTemp = temp;
                    todayAqi = airQuality;
                }
            } catch (JSONException ignored) {
            }
        }

        forecastContainer.setVisibility(View.VISIBLE);
        copyCard.setVisibility(View.VISIBLE);
        // Trimmed to drop the final newline.
        copyText = sb.toString().trim();

        // Looks up the province of the returned name; when it is not found, the previous
        // currentProvince is kept and saved with the new city.
        String province = findProvince(query);
        if (!province.isEmpty()) {
            currentProvince = province;
        }
        prefs.edit()
                .putString(KEY_LAST_CITY, query)
                .putString(KEY_LAST_PROVINCE, currentProvince)
                .apply();

        // For example, weather W, temperature 3°C ~ 12°C and air quality Q give the summary 'W 3°C
        // ~ 12°C Q'; without air quality, the last part is omitted.
        String summary = todayWeather + " " + todayTemp;
        if (!todayAqi.isEmpty()) summary += " " + todayAqi;
        currentWeatherSummary = summary;
        // History is saved before the view reloads, so the new entry appears at the top.
        saveHistoryRecord(query, currentProvince, summary);
        loadHistoryView();

        Toasty.success(this, query + " 天气查询成功", Toast.LENGTH_SHORT, true).show();
    }

    /**
     * Turns a raw range into 'low°C ~ high°C'. With ℃ after each number, the split gives two
     * parts: '3℃12℃' becomes '3°C ~ 12°C'. Otherwise the unit signs are removed and the remaining
     * text is cut by length: '1525' becomes '15°C ~ 25°C', '515' becomes '5°C ~ 15°C', and '37'
     * becomes '3°C ~ 7°C'. Text of any other length is shown as a single value, and null or empty
     * input gives a placeholder.
     */
    private String parseTemperature(String raw) {
        if (raw == null || raw.isEmpty()) return "未知";
        String[] pair = raw.split("℃");
        if (pair.length == 2) return pair[0].trim() + "°C ~ " + pair[1].trim() + "°C";
        raw = raw.replace("℃", "").replace("°", "").trim();
        if (raw.length() == 4) {
            return raw.substring(0, 2) + "°C ~ " + raw.substring(2) + "°C";
        } else if (raw.length() == 3) {
            return raw.substring(0, 1) + "°C ~ " + raw.substring(1) + "°C";
        } else if (raw.length() == 2) {
            return raw.substring(0, 1) + "°C ~ " + raw.substring(1) + "°C";
        }
        return raw + "°C";
    }

    /**
     * Builds one card: a header with the date (plus the city and a today mark for the first day)
     * and an optional coloured air-quality badge, a row with the weather text and the temperature,
     * and an optional wind line.
     */
    private View createForecastCard(boolean isToday, String city, String date,
                                    String temp, String weather, String wind, String airQuality) {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Adds a top margin only from the second card on. It reads the container's current child
        // count, so each card must be added to the container right after it is created, in order.
        if (forecastContainer.getChildCount() > 0) {
            cardParams.topMargin = dpToPx(10);
        }
        card.setLayoutParams(cardParams);
        card.setRadius(dpToPx(12));
        card.setCardElevation(dpToPx(2));
        card.setStrokeColor(0xFFE0E0E0);
        card.setStrokeWidth(dpToPx(0.5f));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvDate = new TextView(this);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvDate.setTypeface(null, Typeface.BOLD);

        if (isToday) {
            tvDate.setText(city + " · " + date + "（今天）");
        } else {
            tvDate.setText(date);
        }
        header.addView(tvDate);

        if (!airQuality.isEmpty()) {
            TextView tvAqi = new TextView(this);
            tvAqi.setText(airQuality);
            tvAqi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvAqi.setTextColor(0xFFFFFFFF);
            tvAqi.setGravity(Gravity.CENTER);

            int aqiColor;
            // Six known grade strings each get their own badge colour, and any other text gets a
            // fallback colour.
            switch (airQuality) {
                case "优":
                    aqiColor = 0xFF4CAF50;
                    break;
                case "良":
                    aqiColor = 0xFFFFC107;
                    break;
                case "轻度污染":
                    aqiColor = 0xFFFF9800;
                    break;
                case "中度污染":
                    aqiColor = 0xFFF44336;
                    break;
                case "重度污染":
                    aqiColor = 0xFF9C27B0;
                    break;
                case "严重污染":
                    aqiColor = 0xFF7B1FA2;
                    break;
                default:
                    aqiColor = 0xFF9E9E9E;
                    break;
            }

            // A rounded-rectangle drawable gives the badge its coloured background with 4 dp
            // corners.
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dpToPx(4));
            bg.setColor(aqiColor);
            tvAqi.setBackground(bg);
            tvAqi.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));

            LinearLayout.LayoutParams aqiParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            aqiParams.leftMargin = dpToPx(8);
            tvAqi.setLayoutParams(aqiParams);
            header.addView(tvAqi);
        }
        content.addView(header);

        LinearLayout weatherRow = new LinearLayout(this);
        weatherRow.setOrientation(LinearLayout.HORIZONTAL);
        weatherRow.setGravity(Gravity.CENTER_VERTICAL);
        weatherRow.setPadding(0, dpToPx(8), 0, 0);

        TextView tvWeather = new TextView(this);
        tvWeather.setText(weather);
        tvWeather.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        tvWeather.setTypeface(null, Typeface.BOLD);

        TextView tvTemp = new TextView(this);
        tvTemp.setText(temp);
        tvTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTemp.setTextColor(0xFF9E9E9E);
        LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tempParams.leftMargin = dpToPx(12);
        tvTemp.setLayoutParams(tempParams);

        weatherRow.addView(tvWeather);
        weatherRow.addView(tvTemp);
        content.addView(weatherRow);

        if (!wind.isEmpty()) {
            TextView tvWind = new TextView(this);
            tvWind.setText(wind);
            tvWind.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvWind.setTextColor(0xFF9E9E9E);
            LinearLayout.LayoutParams windParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            windParams.topMargin = dpToPx(4);
            tvWind.setLayoutParams(windParams);
            content.addView(tvWind);
        }

        card.addView(content);
        return card;
    }

    private void copyToClipboard(String text) {
        // The success toast is shown only when the clipboard service exists.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("weather", text));
            Toasty.success(this, "已复制到剪贴板", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Showing resets the bar to 0 and restarts the looping animation. Hiding cancels the
     * animation, so it stops updating a view that is gone.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
            animateIndeterminate();
        } else {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }

    /**
     * Loops from 0 to 90 every 3000 ms forever, easing in and out, so the bar never reaches 100.
     * Any running animator is cancelled first, so two animators never drive the bar at once.
     */
    private void animateIndeterminate() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            progressBar.setProgress(value);
        });
        progressAnimator.start();
    }

    /**
     * Converts density-independent pixels to pixels, truncating the result; for example, 0.5 dp
     * gives 1 px at density 2 but 0 px at density 1.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * A linear scan over all provinces for an exact city key. It returns the first match in file
     * order, or currentProvince when nothing matches, so it returns an empty string only when
     * currentProvince is empty.
     */
    private String findProvince(String city) {
        for (Map.Entry<String, LinkedHashMap<String, List<String>>> entry : cityData.entrySet()) {
            if (entry.getValue().containsKey(city)) {
                return entry.getKey();
            }
        }
        return currentProvince;
    }

    // ==================== 历史记录 ====================

    private void saveHistoryRecord(String city, String province, String summary) {
        // Rebuilds the list with the new entry first, then copies the older entries except any
        // with the same city, so each city appears once and the latest query moves to the top. A
        // corrupt stored string is treated as an empty list.
        String json = prefs.getString(KEY_HISTORY, "[]");
        JSONArray arr;
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            arr = new JSONArray();
        }

        JSONArray newArr = new JSONArray();
        try {
            JSONObject entry = new JSONObject();
            entry.put("city", city);
            entry.put("province", province);
            entry.put("summary", summary);
            entry.put("time", System.currentTimeMillis());
            newArr.put(entry);
        } catch (JSONException e) {
        }

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject old = arr.getJSONObject(i);
                String oldCity = old.optString("city", "");
                if (!oldCity.equals(city)) {
                    newArr.put(old);
                }
            } catch (JSONException ignored) {
            }
            // Stops once 20 entries are collected, counting the new one. For example, a full list
            // of 20 plus a new city keeps the new entry and the 19 newest old ones.
            if (newArr.length() >= MAX_HISTORY) break;
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the loadHistoryView call that follows already sees the new list.
        prefs.edit().putString(KEY_HISTORY, newArr.toString()).apply();
    }

    /**
     * Rebuilds the history card from the stored JSON: one clickable row per entry, newest first,
     * with thin dividers between rows. An empty or corrupt list hides the card.
     */
    private void loadHistoryView() {
        String json = prefs.getString(KEY_HISTORY, "[]");
        JSONArray arr;
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            arr = new JSONArray();
        }

        historyList.removeAllViews();
        if (arr.length() == 0) {
            historyCard.setVisibility(View.GONE);
            return;
        }
        historyCard.setVisibility(View.VISIBLE);

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                String city = obj.optString("city", "");
                String prov = obj.optString("province", "");
                String summary = obj.optString("summary", "");

                LinearLayout item = new LinearLayout(this);
                item.setOrientation(LinearLayout.HORIZONTAL);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));

                TextView tvCity = new TextView(this);
                tvCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvCity.setTypeface(null, Typeface.BOLD);
                if (!prov.isEmpty()) {
                    // Shortens the province for display only, by deleting administrative suffix
                    // words; the stored province is unchanged.
                    String shortProv = prov.replace("省", "")
                            .replace("市", "")
                            .replace("自治区", "")
                            .replace("壮族", "")
                            .replace("回族", "")
                            .replace("维吾尔", "");
                    tvCity.setText(shortProv + " · " + city);
                } else {
                    tvCity.setText(city);
                }

                TextView tvSummary = new TextView(this);
                tvSummary.setText(summary);
                tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvSummary.setTextColor(0xFF9E9E9E);
                tvSummary.setSingleLine(true);
                tvSummary.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                summaryParams.leftMargin = dpToPx(8);
                tvSummary.setLayoutParams(summaryParams);

                item.addView(tvCity);
                item.addView(tvSummary);

                // Tapping a row fills the field and re-queries the city stored for that row.
                item.setOnClickListener(v -> {
                    editCity.setText(city);
                    queryWeather(city);
                });

                historyList.addView(item);

                // Adds a divider only between rows, never after the last one.
                if (i < arr.length() - 1) {
                    View divider = new View(this);
                    divider.setBackgroundColor(0x15000000);
                    // The divider is 1 px high, not 1 dp.
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    historyList.addView(divider);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant re-enters autoLocateAndQuery so permissions are checked again. A grant of
        // fine or of coarse (approximate) location locates; otherwise DEFAULT_CITY is used.
        if (requestCode == REQUEST_LOCATION) {
            // grantResults follows the order of the request array: index 0 is fine location and
            // index 1 is coarse location.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                autoLocateAndQuery();
            } else {
                String fallback = DEFAULT_CITY;
                tvLocationStatus.setText("定位权限被拒绝，已使用默认城市: " + fallback);
                locationCard.setVisibility(View.VISIBLE);
                editCity.setText(fallback);
                queryWeather(fallback);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts the worker thread, which ends a pending location wait early.
            executor.shutdownNow();
        }
        if (progressAnimator != null) {
            // Cancelling stops the infinitely repeating animator, which would otherwise keep
            // running after the activity is gone.
            progressAnimator.cancel();
        }
    }
}
