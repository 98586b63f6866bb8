/*
 * Runs the home screen. onCreate binds views into mostly static fields and creates one
 * OkHttpClient and one main-looper Handler. It then starts three independent loads: setTag,
 * setZjgxlist and setPhblist. Each load posts to the handler and enqueues an OkHttp call. The JSON
 * "list" array is parsed on OkHttp's callback thread, and an adapter is installed back on the main
 * thread. A successful setTag starts setComic and wires pull-to-refresh and load-more to it. The
 * static members let setComic and addDownloaditem be called from elsewhere, but both depend on
 * onCreate having assigned client, handler, smart, comiclists and downloadManager.
 */
package com.jalrator.activity.mhz;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.mhz.comic;
import com.jalrator.adapter.mhz.phb;
import com.jalrator.adapter.mhz.tag;
import com.jalrator.list.mhz.list_comic;
import com.jalrator.list.mhz.list_phb;
import com.jalrator.list.mhz.list_tag;
import com.jalrator.util.mhz.ImageDownloadManager;
import com.jalrator.util.ywg.NavigationBarHelper;
import com.jalrator.util.load;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.time.LocalDate;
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

public class main extends BaseActivity {
    public static BottomNavigationView bottomNavigationView;
    /**
     * Set from LocalDate in onCreate only on API 26 and above and used here only to build YmdFile.
     * On older versions they keep their previous static values, 0 if never set.
     */
    public static int day;
    public static int month;
    public static int year;
    private RecyclerView phblists;
    private RecyclerView zjgxlist;
    public static OkHttpClient client;
    /**
     * Both layout switches start at 1, which keeps the grid layouts. The value 2 selects the
     * alternate arrangement in setLayoutMod and the list layout managers. HomeLayout is also
     * handed to the comic adapter of the zjgx grid.
     */
    private int LayoutMod = 1;
    private int HomeLayout = 1;
    public static Handler handler;
    public static ImageDownloadManager downloadManager;
    /**
     * Incremented once for every tag parsed by setTag. It is static and never reset here, so a
     * second creation of the activity adds onto the earlier count.
     */
    public static int tags;
    /**
     * Assigned only while null, to the first tag setTag processes. It therefore survives refreshes
     * and later creations of the activity, and setComic builds every comic-list URL from it.
     */
    public static String oneTagid;
    public static int tagposition;
    public static SmartRefreshLayout smart;
    public static int checktag;
    public static List<list_comic> list_comicLists;
    public static com.jalrator.adapter.mhz.comic xadapter;
    /**
     * Page of the comic grid. Refresh sets it to 1, load-more increments it before requesting, and
     * a failed or dropped append steps it back by one.
     */
    public static int page = 1;
    public static RecyclerView taglists;
    public static RecyclerView comiclists;
    // 漫画网格的列数
    public static final int Lie = 3;
    public static final int taglie = 1;

    public static String adbtn, adswitch, adtext, weburl;
    public static int adcs;
    public static String UrlBz = "comiczhan";
    public static int Appver = 102; // app版本号
    public static String YmdFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window extend under the system bars; setnav then pushes the bottom navigation
        // up by the navigation bar height so it is not covered.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.mhz_main);
        bottomNavigationView = findViewById(R.id.bnav);
        zjgxlist = findViewById(R.id.zjgxlist);
        phblists = findViewById(R.id.phblist);
        downloadManager = ImageDownloadManager.getInstance(this);
        smart = findViewById(R.id.smart);
        taglists = findViewById(R.id.taglist);
        comiclists = findViewById(R.id.comiclist);

        // Both must exist before setnav and the load methods run, since those methods use them.
        // The handler is bound to the main looper, so every Runnable posted to it runs on the UI
        // thread.
        client = new OkHttpClient();
        handler = new Handler(Looper.getMainLooper());

        setnav();
        // 加载漫画标签，获取到第一个标签后加载漫画列表
        setTag(main.this);
        findViewById(R.id.uigosearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(main.this,search.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(main.this,ls.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.lsgkjl).setOnClickListener(v -> {
            Intent intent=new Intent(main.this, ls.class);
            startActivity(intent);
        });
        // LocalDate needs API 26. Below that, currentDate stays null and every guarded block is
        // skipped, so no getter is ever called on null.
        LocalDate currentDate = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            currentDate = LocalDate.now();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            year = currentDate.getYear();
        }

// 等价于java.util.Date类自带的getMonth()+1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            month = currentDate.getMonthValue();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            day = currentDate.getDayOfMonth();
        }
        // The numbers are concatenated without padding. Month 1 and day 5 therefore contribute
        // "15", so the file name is the year followed by one or two month digits and one or two
        // day digits.
        YmdFile = getExternalFilesDir(null) +"/Ymd/"+ year+month+day+".txt";

        // 设置选中状态显示颜色
        BottomNavigationView bottomNavigationView = findViewById(R.id.bnav);
        // A transparent indicator removes the highlight shape behind the selected item, so
        // selection shows only through the icon tint set below.
        bottomNavigationView.setItemActiveIndicatorColor(
                ColorStateList.valueOf(Color.parseColor("#00000000")));

        int[] colors = {getColor(R.color.zhuse), getColor(R.color.huise)}; // 自定义颜色值

        // Order matters: a ColorStateList takes the first state set that matches. The empty set
        // matches every state, so it must come last. Checked items get zhuse and all others get
        // huise.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };

        ColorStateList csl = new ColorStateList(states, colors);
        bottomNavigationView.setItemIconTintList(csl);
        sethomeclick();
        setZjgxlist(main.this);
        setPhblist(main.this);
        // The loads above are only posted to the handler, so this synchronous call applies its
        // layout changes before any adapter arrives.
        setLayoutMod(main.this);
    }
    /**
     * Does nothing while both switches are 1. With LayoutMod 2, the linea container becomes
     * horizontal and the tag list shrinks to its content width. With HomeLayout 2, the phb label
     * moves from homelyaout into lhome.
     */
    private void setLayoutMod(Context context){
        if(LayoutMod==2){
            LinearLayout linearLayout = findViewById(R.id.linea);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams params = taglists.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if(HomeLayout==2){
            LinearLayout homeContainer = findViewById(R.id.homelyaout);
            LinearLayout lhomeContainer = findViewById(R.id.lhome);
            TextView phb = findViewById(R.id.phb);
            // The label is removed from its parent first because a view can have only one parent;
            // addView throws IllegalStateException for a child that is still attached.
            if (homeContainer != null) {
                homeContainer.removeView(phb);
                lhomeContainer.addView(phb);
            }
        }
    }
    /**
     * Makes zjgx and phb act as two tabs. The tapped label grows to size 18, the other drops to
     * 17, and only the tapped label's list stays visible.
     */
    private void sethomeclick(){
        TextView zjgx = findViewById(R.id.zjgx);
        TextView phb = findViewById(R.id.phb);
        zjgx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zjgx.setTextSize(18);
                phb.setTextSize(17);
                zjgxlist.setVisibility(View.VISIBLE);
                phblists.setVisibility(View.GONE);
            }
        });
        phb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zjgx.setTextSize(17);
                phb.setTextSize(18);
                zjgxlist.setVisibility(View.GONE);
                phblists.setVisibility(View.VISIBLE);
            }
        });

    }
    /**
     * Fetches the phb entries (rank, name, comicid) into phblists. Each network failure
     * immediately issues the same request again from the UI thread. A JSONException leaves the
     * list empty with no message.
     */
    private void setPhblist(Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().get().url("https://api.comic.example/bqgmh/bqgmh.php?type=phb").build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(() -> setPhblist(context));

                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // 解析响应数据并更新UI线程
                        try {
                            List<list_phb> list_phb = new ArrayList<>();
                            // The whole body is read and parsed on OkHttp's background thread;
                            // only the adapter work is sent to the UI thread.
                            String responseBody = response.body().string();
                            JSONObject jCropObject = new JSONObject(responseBody);
                            JSONArray propertyArray = jCropObject.optJSONArray("list");
                            // The null check in the loop condition makes a missing "list" give
                            // zero iterations and an empty adapter.
                            for (int i = 0; propertyArray != null && i < propertyArray.length(); i++) {
                                // Each element is read back as text and parsed as an object. A
                                // single element that is not an object throws JSONException and
                                // discards the whole list.
                                JSONObject property = new JSONObject(propertyArray.optString(i));
                                list_phb.add(new list_phb(property.optString("rank"),property.optString("name"),property.optString("comicid")));
                            }
                            runOnUiThread(() -> {
                                phb phbadapter = new phb(context, list_phb);
                                phblists.setAdapter(phbadapter);
                                // LayoutMod 1 gives a grid of Lie columns, so 7 entries fill rows
                                // of 3, 3 and 1; any other value gives a vertical list.
                                if(LayoutMod==1) {
                                    phblists.setLayoutManager(new GridLayoutManager(context, Lie));
                                }else{
                                    phblists.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                }
                            });
                        }catch (JSONException ignored){

                        }
                    }
                });
            }
        });
    }
    /**
     * Mirrors setPhblist for the zjgx entries (name, image, comicid), always in a Lie-column grid,
     * with the same retry on network failure and the same silent drop on bad JSON.
     */
    private void setZjgxlist(Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().get().url("https://api.comic.example/bqgmh/bqgmh.php?type=updatecomic").build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(() -> setZjgxlist(context));

                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // 解析响应数据并更新UI线程
                        try {
                            List<list_comic> list_comic = new ArrayList<>();
                            String responseBody = response.body().string();
                            JSONObject jCropObject = new JSONObject(responseBody);
                            JSONArray propertyArray = jCropObject.optJSONArray("list");
                            for (int i = 0; propertyArray != null && i < propertyArray.length(); i++) {
                                JSONObject property = new JSONObject(propertyArray.optString(i));
                                list_comic.add(new list_comic(property.optString("name"),property.optString("image"),property.optString("comicid")));
                            }
                            runOnUiThread(() -> {
                                comic comic = new comic(context, list_comic,HomeLayout);
                                zjgxlist.setAdapter(comic);
                                    zjgxlist.setLayoutManager(new GridLayoutManager(context, Lie));

                            });
                        }catch (JSONException ignored){

                        }
                    }
                });
            }
        });
    }


    /**
     * Each callback only logs. It posts the log call to the static handler, so that handler must
     * have been created by onCreate before any download reports.
     */
    public static ImageDownloadManager.DownloadListener createDownloadListener() {
        return new ImageDownloadManager.DownloadListener() {
            @Override
            public void onProgress(String url, int progress) {
                handler.post(() -> Log.d("mainlog", "Url " + url + " onProgress: " + progress));
            }
            @Override
            public void onCompleted(String url, String filePath) {

                handler.post(() -> Log.d("mainlog", "Url " + url + " 下载完成: " + filePath));
            }
            @Override
            public void onError(String url, String error) {

                handler.post(() -> Log.d("mainlog", "Url " + url + " 下载失败: " + error));
            }
            @Override public void onPaused(String url) {

                handler.post(() -> Log.d("mainlog", "Url " + url + " 暂停:"));
            }
            @Override
            public void onCancelled(String url) {

                handler.post(() -> Log.d("mainlog", "Url " + url + " 取消 "));
            }
        };
    }
    private void setnav(){
        final int navigationBarHeight = NavigationBarHelper.getNavigationBarHeight(this);
        Log.d("daohlang", String.valueOf(navigationBarHeight));
        BottomNavigationView bottomNavigationView = findViewById(R.id.bnav);
        // 获取底部导航栏的布局参数
        LinearLayout.LayoutParams navParams = (LinearLayout.LayoutParams) bottomNavigationView.getLayoutParams();
        // 设置底部导航栏的下边距与导航栏高度相同
        navParams.setMargins(0, 0, 0, navigationBarHeight);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.sou) {
                    Intent intent=new Intent(main.this,search.class);
                    startActivity(intent);

                }else if(id == R.id.download){
                    Intent intent=new Intent(main.this,down.class);
                    startActivity(intent);
                }else if(id == R.id.comic){
                    LinearLayout lhome = findViewById(R.id.lhome);
                    LinearLayout lcomic = findViewById(R.id.lcomic);
                    lhome.setVisibility(View.GONE);
                    lcomic.setVisibility(View.VISIBLE);
                    return true;
                }else if(id == R.id.homes){
                    LinearLayout lhome = findViewById(R.id.lhome);
                    LinearLayout lcomic = findViewById(R.id.lcomic);
                    lhome.setVisibility(View.VISIBLE);
                    lcomic.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });
        // 默认选中项目
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
    }
    /**
     * Shows the loading dialog and fetches the tags. On success it installs the tag adapter, loads
     * the first comic page, and registers the refresh and load-more listeners. A network failure,
     * or an unreadable or unparseable body, closes the dialog and shows an error toast.
     */
    private void setTag(final Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                load.show(context, "正在加载中...", false);
                Request request = new Request.Builder().get().url("https://api.comic.example/bqgmh/bqgmh.php?type=tags").build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        runOnUiThread(() -> {
                            load.closeload();
                            Toasty.error(context,"请求失败！无网络或服务器未响应！",Toast.LENGTH_SHORT).show();
                        });
                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // 解析响应数据并更新UI线程
                        try {
                            String responseBody = response.body().string();
                            JSONObject jCropObject = new JSONObject(responseBody);
                            JSONArray propertyArray = jCropObject.optJSONArray("list");

                            if(propertyArray!=null&&propertyArray.length()>0){
                                List<list_tag> list_tag = new ArrayList<>();
                                // taglength walks down from the last index while i counts up. For
                                // 3 entries, array indices 2, 1 and 0 get positions 0, 1 and 2,
                                // and oneTagid becomes the tag at the last array index.
                                for(int taglength = propertyArray.length()-1, i = 0; i < propertyArray.length(); i++,taglength--) {
                                    JSONObject property = new JSONObject(propertyArray.optString(taglength));
                                    tags = tags + 1;
                                    if (oneTagid==null) {
                                        oneTagid = property.optString("tagid");
                                    }
                                    list_tag.add(new list_tag(property.optString("tagtitle"), property.optString("tagid"),i));
                                }
                                runOnUiThread(() -> {
                                    tag tag = new tag(context, list_tag);
                                    taglists.setAdapter(tag);
                                    if (LayoutMod == 2) {
                                        taglists.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                    } else {
                                        taglists.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                                    }
                                    // The dialog is closed 1500 ms after the tags are shown rather
                                    // than at once.
                                    handler.postDelayed(() -> load.closeload(),1500);
                                    // Append false with page 1 makes setComic replace the comic
                                    // adapter instead of adding to it.
                                    setComic(context, oneTagid, false,1);
                                    // These listeners are registered only after the tags arrive,
                                    // so until then this code attaches no refresh or load-more
                                    // handling to smart.
                                    smart.setOnRefreshListener(new OnRefreshListener() {
                                        @Override
                                        public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                                            page=1;
                                            setComic(context, oneTagid, false,page);
                                        }
                                    });
                                    smart.setOnLoadMoreListener(new OnLoadMoreListener() {
                                        @Override
                                        public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                                            // The page is raised before the request is sent.
                                            // setComic lowers it again if the append fails or is
                                            // dropped.
                                            page=page+1;
                                            setComic(context, oneTagid, true,page);
                                        }
                                    });
                                });
                            }
                        }catch (JSONException | IOException ignored){
                            runOnUiThread(() -> {
                                load.closeload();
                                Toasty.error(context,"请求失败！无网络或服务器未响应！",Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        });
    }
    /**
     * Static, and touches only static fields, so any caller can use it once onCreate has assigned
     * client, handler, smart and comiclists. The page parameter shadows the field: requests use
     * the argument, and the field is changed only through the explicit main.page.
     */
    public static void setComic(Context context,String tagid, boolean comicappend,int page){
        // For an append, the current adapter and its list are captured before the request. The
        // response can then check that the grid was not replaced in the meantime. With no adapter,
        // xadapter keeps its old value and that later check fails.
        if(comicappend&&comiclists.getAdapter()!=null) {
        list_comicLists = new ArrayList<>();
            xadapter = (comic) comiclists.getAdapter();
            list_comicLists =xadapter.getComicList();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The query is built from the static oneTagid and the page argument.
                Request request = new Request.Builder().get().url("https://api.comic.example/bqgmh/bqgmh.php?type=comiclist&tagid="+oneTagid+"&page="+page).build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        handler.post(()->{
                            // The step back happens only while main.page still equals this
                            // request's page. For example, a load-more for page 3 fails, page
                            // returns to 2, and the next load-more asks for 3 again; a refresh
                            // that already set it to 1 is not undone.
                            if(comicappend&&main.page==page) main.page=page-1;
                            // Both are finished because either a pull-to-refresh or a load-more
                            // may have started this request.
                            smart.finishLoadMore();
                            smart.finishRefresh();
                            Toasty.error(context,"漫画加载失败！请点击其他分类重试！",Toast.LENGTH_SHORT,true).show();
                        });
                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // 解析响应数据并更新UI线程
                        try {
                        String responseBody = response.body().string();
                        JSONObject jCropObject = new JSONObject(responseBody);
                        JSONArray propertyArray = jCropObject.optJSONArray("list");
                            // A non-empty page is shown. A missing or empty list only ends the
                            // refresh or load-more state.
                            if(propertyArray!=null&&propertyArray.length()>0){
                                List<list_comic> list_comic = new ArrayList<>();
                                    for (int i = 0; i < propertyArray.length(); i++) {
                                        JSONObject property = new JSONObject(propertyArray.optString(i));
                                        list_comic.add(new list_comic(property.optString("title"), property.optString("image"), property.optString("comicid")));
                                    }
                                handler.post(() ->{
                                    if(comicappend) {
                                        // A page for a grid that is gone or not built yet is
                                        // dropped and asked for again on the next load-more.
                                        if(xadapter!=null&&comiclists.getAdapter()==xadapter) {
                                            list_comicLists.addAll(list_comic);
                                            xadapter.notifyDataSetChanged();
                                        }else if(main.page==page) main.page=page-1;
                                    }else {
                                        // The non-append path builds a fresh adapter with layout
                                        // value 0, discarding all earlier pages.
                                        com.jalrator.adapter.mhz.comic comic = new comic(context, list_comic, 0);
                                        comiclists.setAdapter(comic);
                                        comiclists.setLayoutManager(new GridLayoutManager(context, Lie));
                                    }
                                    smart.finishLoadMore();
                                    smart.finishRefresh();
                                });
                            }else{
                                handler.post(() ->{
                                    smart.finishLoadMore();
                                    smart.finishRefresh();
                                });
                            }
                        }catch (JSONException | IOException ignored){
                            handler.post(()->{
                                if(comicappend&&main.page==page) main.page=page-1;
                                smart.finishLoadMore();
                                smart.finishRefresh();
                                Toasty.error(context,"漫画加载失败！请点击其他分类重试！",Toast.LENGTH_SHORT,true).show();
                            });
                        }
                    }
                });
            }
        });
    }
    /**
     * Static. It relies on downloadManager from onCreate, creates a new logging listener for each
     * batch, and passes the folder as "Download/" followed by the comic name.
     */
    public static void addDownloaditem(List<String> downurllist,String comicname){
        ImageDownloadManager.DownloadListener listener = createDownloadListener();
        downloadManager.batchDownload(downurllist,"Download/"+comicname,listener);
    }
}
