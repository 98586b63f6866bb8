/*
 * Fetches a gallery API's category list with OkHttp and shows each category as a tab, each with
 * its own pager fragment, in a ViewPager2. loadSorts sends the request asynchronously and posts
 * both outcomes through a main-looper Handler to showSorts, which treats null as failure. The
 * toolbar's refresh item runs the load again only while the pager has no adapter, so after one
 * successful load it does nothing here.
 */
package com.jalrator.activity.xrxz;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;
import com.jalrator.adapter.xrxz.pageradapter;
import com.jalrator.fragment.pager;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery app entry: loads the categories, then shows one paged gallery grid per category in tabs.
 */
public class main extends com.jalrator.activity.BaseActivity {
    /** Key of the gallery API's AES payloads (viewitem decrypts image lists with it). */
    public static String AESKEY = "xrxz-gallery-key";
    private final OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp callbacks do not run on the main thread, so views are changed only in runnables
     * posted through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TabLayout tabs;
    private ViewPager2 pagerView;
    private LinearProgressIndicator progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xrxz_main);
        tabs = findViewById(R.id.tab_layout);
        pagerView = findViewById(R.id.pager);
        progress = findViewById(R.id.progress);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.xrxz_main);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            // Reloads the categories after a failed load; once tabs exist each grid refreshes itself.
            if (item.getItemId() == R.id.btn_refresh) {
                if (pagerView.getAdapter() == null) {
                    loadSorts(this);
                }
                return true;
            }
            return false;
        });
        loadSorts(this);
    }

    /**
     * context is the activity itself and is used only for the failure toast.
     */
    private void loadSorts(Context context) {
        progress.setVisibility(View.VISIBLE);
        Request request = new Request.Builder().get()
                .url("https://photos.example/api/index.php?type=sort").build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(() -> showSorts(context, null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                List<String[]> sorts = new ArrayList<>();
                try {
                    // Each entry is parsed again from its string form, so it can be either a JSON
                    // object or a string holding JSON.
                    JSONArray list = new JSONObject(response.body().string()).optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject o = new JSONObject(list.optString(i));
                        // Missing fields become empty strings: the id goes to the pager fragment
                        // and the name to the tab label.
                        sorts.add(new String[]{o.optString("id"), o.optString("name")});
                    }
                } catch (JSONException | IOException e) {
                    // Any read or parse failure throws away partial results, so the tabs show
                    // either every category or none.
                    sorts.clear();
                }
                // An empty list is passed as null too, so a reply with no categories is reported
                // like a failed load.
                handler.post(() -> showSorts(context, sorts.isEmpty() ? null : sorts));
            }
        });
    }

    /** One tab and one pager fragment per category; null means the load failed. */
    private void showSorts(Context context, List<String[]> sorts) {
        // The reply can arrive after the activity has closed; its views are then left alone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progress.setVisibility(View.GONE);
        if (sorts == null) {
            Toasty.error(context, "分类加载失败！点击右上角刷新重试", Toast.LENGTH_SHORT, true).show();
            return;
        }
        List<pager> pagers = new ArrayList<>();
        for (String[] sort : sorts) {
            pagers.add(pager.newInstance(sort[0]));
        }
        pagerView.setAdapter(new pageradapter(this, pagers));
        // Tab labels are read by position from the same list that built the fragments, so each
        // label matches its page.
        new TabLayoutMediator(tabs, pagerView, (tab, position) -> tab.setText(sorts.get(position)[1])).attach();
    }
}
