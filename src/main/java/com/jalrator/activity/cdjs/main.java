/*
 * Fetches a JSON list of entries from a remote endpoint at startup and shows it as a single-column
 * RecyclerView list. onCreate sets up the main-thread Handler and the OkHttp client before calling
 * loadosrt, which uses both. The request runs asynchronously, and each element of the response's
 * "list" array becomes a list_sort built from its cover, title, tip and link fields. The adapter
 * is then attached on the UI thread. A network failure or malformed JSON opens a dialog whose
 * first button repeats the whole load and whose second closes the activity.
 */
package com.jalrator.activity.cdjs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.cdjs.sortadapter;
import com.jalrator.list.cdjs.list_sort;
import com.jalrator.util.ywg.NavigationBarHelper;
import com.jalrator.util.ywg.ShowUtw;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main extends BaseActivity
{
    private int adcs;
    private int thisadcs;
    private String YMD_FILE;
    private RecyclerView sortlist;
    private OkHttpClient client;
    private Handler handler;
    private int Appver = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend behind the system bars, which is why the
        // list gets a bottom margin equal to the navigation bar height below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.cdjs_main);
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        sortlist = (RecyclerView) findViewById(R.id.sortlist);
        loadosrt(this,this);
        Log.d("mainlog", "onCreate: "+ NavigationBarHelper.getNavigationBarHeight(this));
        // The cast requires sortlist's parent to be a LinearLayout, otherwise a ClassCastException
        // is thrown here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sortlist.getLayoutParams();
        params.setMargins(0, 0, 0, NavigationBarHelper.getNavigationBarHeight(this));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String currentDate = sdf.format(new Date());
        // The file name is built from the current day in the default locale, giving a path of the
        // form dayad/yyyyMMdd.txt.
        YMD_FILE = "dayad/" + currentDate + ".txt";

    }


    private void loadosrt(Context context, Activity activity){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request requestsort = new Request.Builder()
                        .get()
                        .url("https://app.sortlist.example/syjs/app.json")
                        .build();
                client.newCall(requestsort).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                // OkHttp runs its callbacks on a background thread, so the dialog has to be shown
                // through runOnUiThread.
                runOnUiThread(()->{
                    ShowUtw.show(context,"启动错误！","无网络或服务器响应失败！","重试","退出", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            // Retry calls loadosrt again with the same context and activity, which
                            // builds and enqueues a fresh request.
                            loadosrt(context,activity);
                        }

                        @Override
                        public void clickB() {
                            finish();
                        }
                    });
                    });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read once as a string; a non-JSON body or a missing
                            // "list" key throws JSONException, which the catch below handles.
                            JSONObject getnamesort = new JSONObject(response.body().string());
                            JSONArray Jsonsortlist = getnamesort.getJSONArray("list");
                            Log.d("Douyinplaymn", "onResponse: "+Jsonsortlist);
                            List<list_sort> sortlists = new ArrayList<>();
                            for (int i = 0;i<Jsonsortlist.length();i++){
                                // Each element is re-parsed from its string form, so a non-object
                                // element throws JSONException, while missing fields come back
                                // from optString as empty strings.
                                JSONObject Json = new JSONObject(Jsonsortlist.optString(i));
                                sortlists.add(new list_sort(Json.optString("cover"),Json.optString("title"),Json.optString("tip"),Json.optString("link")));
                            }
                            runOnUiThread(()->{
                                sortadapter sortadapter = new sortadapter(sortlists,context);
                                sortlist.setAdapter(sortadapter);
                                // A GridLayoutManager with a span count of 1 lays the items out as
                                // a single column.
                                sortlist.setLayoutManager(new GridLayoutManager(context,1));
                            });

                        }
                        catch (JSONException e){
                            // JSON errors are wrapped and routed into onFailure so they show the
                            // same retry/exit dialog as network errors.
                            onFailure(call, new IOException(e));
                        }
                    }
                });
            }
        });
    }
}
