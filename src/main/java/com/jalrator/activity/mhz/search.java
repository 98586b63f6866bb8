/*
 * Lets the user search comics by keyword. Tapping searchtext reads the field; an empty keyword
 * only shows a warning. Otherwise a loading dialog is shown and one OkHttp request is sent with
 * the keyword as an encoded query parameter. The JSON "list" is parsed on the callback thread and
 * shown in a grid with main.Lie columns. The dialog is closed on every path that returns from the
 * request, and a toast explains network or parse failures.
 */
package com.jalrator.activity.mhz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.mhz.comic;
import com.jalrator.list.mhz.list_comic;
import com.jalrator.util.load;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class search extends BaseActivity {
    private Handler handler;
    private OkHttpClient client;
    private RecyclerView comiclists;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.mhz_search);
        // Runs before handler, client and comiclists are assigned. This works because the
        // listeners read those fields only when tapped, after onCreate has returned.
        setclick();
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        comiclists = findViewById(R.id.comiclist);
    }
    private void setclick(){
        findViewById(R.id.end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.searchtext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText searchedit = findViewById(R.id.searchedit);
                Editable text = searchedit.getText();
                String searchtext = String.valueOf(text);
                // Only an empty string is refused; a keyword of spaces is still sent.
                if (!searchtext.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            load.show(search.this, "正在搜索中...", false);
                            // 关键词作为查询参数编码，避免特殊字符改变请求
                            HttpUrl searchUrl = HttpUrl.get("https://api.comic.example/bqgmh/bqgmh.php?type=search").newBuilder()
                                    .addQueryParameter("text", searchtext).build();
                            Request request = new Request.Builder().get().url(searchUrl).build();
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    // This path closes the progress dialog and shows a warning.
                                    runOnUiThread(()->{
                                        load.closeload();
                                        Toasty.warning(search.this,"请检查网络是否有误！！",Toast.LENGTH_SHORT,true).show();
                                    });
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                    try {
                                        String responseBody = response.body().string();
                                        JSONObject jCropObject = new JSONObject(responseBody);
                                        JSONArray propertyArray = jCropObject.optJSONArray("list");
                                        // A missing or empty list leaves the previous results on
                                        // screen and closes the dialog with no message.
                                        if(propertyArray!=null&&propertyArray.length()>0){
                                            List<list_comic> list_comic = new ArrayList<>();
                                            for(int taglength = 0; taglength < propertyArray.length(); taglength++) {
                                                JSONObject property = new JSONObject(propertyArray.optString(taglength));
                                                list_comic.add(new list_comic(property.optString("title"),property.optString("image"),property.optString("comicid")));
                                            }
                                            runOnUiThread(() -> {
                                                comic comic = new comic(search.this, list_comic,0);
                                                comiclists.setAdapter(comic);
                                                // Uses main's column constant, so search results
                                                // match the home grids.
                                                comiclists.setLayoutManager(new GridLayoutManager(search.this,main.Lie));
                                            });
                                        }
                                        // Queued after the adapter update, so the UI thread
                                        // installs the results first and then closes the dialog.
                                        runOnUiThread(() -> load.closeload());

                                    }catch (JSONException | IOException ignored){
                                        runOnUiThread(()->{
                                            load.closeload();
                                            Toasty.warning(search.this,"搜索结果解析失败！",Toast.LENGTH_SHORT,true).show();
                                        });
                                    }
                                }
                            });
                        }
                    });
                }else{
                    Toasty.warning(search.this,"请输入搜索关键词！",Toast.LENGTH_SHORT,true).show();
                }
            }
        });
    }
}
