/*
 * Shows one gallery as a swipeable image pager. It fetches an encrypted list of image URLs for the
 * gid passed in the intent, decrypts and parses it, then builds one img page per URL. Pages load
 * lazily: the first time a page is selected, onPageSelected finds its PhotoView, starts a Glide
 * load and marks the slot in loadimgs, so revisiting a page never reloads it. imgurls and imgList
 * grow in step, so index i of one matches index i of the other. The tps counter and the
 * copy-on-long-press action both read imgurls by page position.
 */
package com.jalrator.activity.xrxz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jalrator.R;
import com.jalrator.adapter.xrxz.imgadapter;
import com.jalrator.fragment.img;
import com.jalrator.util.xrxz.AESUtils;
import com.jalrator.util.xrxz.ClipboardUtils;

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
import org.json.JSONObject;

public class viewitem extends com.jalrator.activity.BaseActivity {
    private List<img> imgList;
    private Handler handler;
    private OkHttpClient client;
    private String GID,title;
    private TextView tps,titleview;
    private ViewPager2 imgpager;
    private int thisad,errads;
    private String[] loadimgs ;
    private Switch viewitemswitch;
    private boolean adcode ;
    private List<String> imgurls;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 让状态栏透明并全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.xrxz_viewitem);
        // One marker per page position, resized to the page count once the list arrives. A non-null
        // slot means that page's image load has already been started.
        loadimgs = new String[666];
        viewitemswitch = findViewById(R.id.viewitemswitch);
        tps = findViewById(R.id.tps);
        titleview = findViewById(R.id.title);
        client = new OkHttpClient();
        // Bound to the main looper, so the Runnable posted in initImg runs on the UI thread; only
        // the enqueued call inside it runs off that thread.
        handler = new Handler(Looper.getMainLooper());
        imgpager = findViewById(R.id.imgpager);
        // The gid becomes the query parameter of the list request in initImg, so it must be read
        // before initImg runs below.
        GID = getIntent().getStringExtra("gid");
        title = getIntent().getStringExtra("title");
        titleview.setText(title);
        imgList = new ArrayList<>();
        imgurls = new ArrayList<>();
        // 设置返回按钮点击事件
        findViewById(R.id.end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭当前Activity
                finish();
            }
        });
        // Starts the list request; the result arrives asynchronously, so the pager has no adapter
        // until onResponse posts its work back to the UI thread.
        initImg(this);

        // Checked locks the pager on its current page by turning off swiping; unchecked turns
        // swiping back on.
        viewitemswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    imgpager.setUserInputEnabled(true);
                }else {
                    imgpager.setUserInputEnabled(false);
                }
            }
        });

    }
    /**
     * Returns true only when a ConnectivityManager exists and reports an active network that is
     * connected; a missing manager or no active network both give false.
     */
    private boolean isNetworkConnected() {
        // 获取网络连接管理器
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // 获取当前网络信息
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // 检查网络是否已连接
                return activeNetwork.isConnected();
            }
        }
        // 无法获取网络信息或网络连接已断开
        return false;
    }
    private void initImg(Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url("https://photos.example/api/index.php?type=blog&gid=" + GID)
                        .build();
                // enqueue runs the request on OkHttp's worker threads, so both callbacks below
                // must go back through runOnUiThread before touching views.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // A network failure only shows the exception message as an error toast.
                        runOnUiThread(() -> Toasty.error(context, e.getMessage(), Toast.LENGTH_SHORT, true).show());
                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String a = response.body().string().trim();
                        // Any decryption or JSON error hides the progress bar and shows an error
                        // toast; no pages are shown.
                        try {
                            // The body is decrypted with AESUtils using main.AESKEY, and the
                            // result must be JSON whose "list" key holds the page entries.
                            String s = AESUtils.decrypt(a, main.AESKEY);
                            Log.d("mainlog", "onResponse: "+s);
                            JSONObject object = new JSONObject(s);
                            // If "list" is absent, optJSONArray returns null and the length call
                            // throws, which the catch below turns into the error toast.
                            JSONArray jsonArray = object.optJSONArray("list");
                            for(int i = 0 ;i<jsonArray.length();i++){
                                // Each entry is re-parsed from its string form, so the list may
                                // hold either JSON objects or JSON-encoded strings; a missing
                                // "url" becomes an empty string.
                                JSONObject o = new JSONObject(jsonArray.optString(i));
                                imgurls.add(o.optString("url"));
                                imgList.add(new img());
                            }
                            runOnUiThread(() -> {
                                tps.setText("1 / " + String.valueOf(imgurls.size()));
                                // Replaces the marker array with one sized exactly to the page
                                // count, with every slot null, so each page starts as not yet
                                // loaded.
                                loadimgs = new String[imgurls.size()];
                                imgadapter adapter = new imgadapter(viewitem.this, imgList);
                                imgpager.setAdapter(adapter);
                                // ViewPager2 rejects a limit of 0, so an empty list still passes
                                // 1; otherwise the limit equals the page count.
                                imgpager.setOffscreenPageLimit(Math.max(1, imgList.size()));
                                imgpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                                    @Override
                                    public void onPageSelected(int position) {
                                        super.onPageSelected(position);
                                        // Runs on the first visit only: the marker is set before
                                        // loading, so later selections of the same position skip
                                        // straight to updating the counter.
                                        if(loadimgs[position] == null){
                                            loadimgs[position]="ok";
                                            PhotoView imgView = imgList.get(position).getView().findViewById(R.id.img);
                                            // Raises the PhotoView zoom ceiling to a scale of 10.
                                            imgView.setMaximumScale(10);
                                            // Glide shows the imgload placeholder while fetching,
                                            // cross-fades to the image when it arrives, and shows
                                            // loaderror if the load fails.
                                            Glide.with(imgView).load(imgurls.get(position)).apply(new RequestOptions()).transition(DrawableTransitionOptions.withCrossFade()).error(R.mipmap.loaderror).placeholder(R.mipmap.imgload).into(imgView);
                                            imgView.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View v) {
                                                    // The listener captures position, so each page
                                                    // copies its own image URL.
                                                    ClipboardUtils.copyToClipboard(context, imgurls.get(position));
                                                   return true;
                                                }
                                            });
                                        }
                                        // The counter is one-based: selecting position 2 of 5 URLs
                                        // shows "3 / 5".
                                        tps.setText(String.valueOf(position + 1) + " / " + String.valueOf(imgurls.size()));
                                    }
                                });
                                // The progress bar is hidden only after the adapter and the page
                                // callback are in place.
                                LinearProgressIndicator pro = findViewById(R.id.progress);
                                pro.setVisibility(View.GONE);
                            });
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                LinearProgressIndicator pro = findViewById(R.id.progress);
                                pro.setVisibility(View.GONE);
                                Toasty.error(context, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT, true).show();
                            });
                        }
                    }
                });
            }
        });
    }
}
