/*
 * Searches comics by keyword. Pressing Enter in the text field sends the keyword to the
 * searchComic action of start.API, parses the JSON reply into list_comic items and shows them in a
 * three-column grid. The sou flag marks a search in flight: it is set before search runs, and
 * every path below clears it on the UI thread. As a result, Enter events that arrive while a
 * request is pending are ignored. All view updates from the OkHttp callbacks go through
 * runOnUiThread because those callbacks run off the main thread.
 */
package com.jalrator.activity.ywg;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.adapter.ywg.comicadapter;
import com.jalrator.list.ywg.list_comic;
import com.jalrator.util.KeyboardUtils;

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

public class search extends com.jalrator.activity.BaseActivity {
    public static LinearLayout rootlayout;
    private OkHttpClient client;
    private Handler handler;
    private EditText edittext;
    private RecyclerView soulist;
    /**
     * True while a search request is pending; it is read and written only on the UI thread.
     */
    private boolean sou;
    private int spage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.ywg_search);
        rootlayout = findViewById(R.id.rootlayout);
        soulist = findViewById(R.id.soulist);
        handler = new android.os.Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        edittext = findViewById(R.id.edittext);
        findViewById(R.id.end).setOnClickListener(v -> finish());

        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER -> {
                        if(!sou){
                            sou = true;
                            search(search.this);
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // Enter itself.
                return false;
            }
        });

    }
    private void search(Context context){
        // The keyword is sent as typed, including any surrounding spaces; only a completely empty
        // field is rejected.
        String keyword = String.valueOf(edittext.getText());
        if(!keyword.isEmpty()){
            KeyboardUtils.hideSoftKeyboard(this);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Request request = new Request.Builder()
                            .get()
                            .url(start.API+"?action=searchComic&keyword="+Uri.encode(keyword))
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            runOnUiThread(() -> {
                                sou = false;
                                Toast.makeText(context, "服务器未响应或网络未连接！",Toast.LENGTH_SHORT).show();
                            });
                        }
                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            // Without a body there is nothing to parse; the flag is cleared so the
                            // user can retry.
                            if(response.body() == null){
                                runOnUiThread(() -> {
                                    sou = false;
                                    Toast.makeText(context, "响应数据为空", Toast.LENGTH_SHORT).show();
                                });
                                return;
                            }
                            try {
                                String outjson = response.body().string();
                                if (outjson == null || outjson.isEmpty()) {
                                    runOnUiThread(() -> {
                                        sou = false;
                                        Toast.makeText(context, "响应数据为空", Toast.LENGTH_SHORT).show();
                                    });
                                    return;
                                }
                                JSONObject jsonObject = new JSONObject(outjson.trim());
                                String content = jsonObject.optString("msg");
                                // Success is recognised by the msg text containing 成功; any other
                                // msg is shown to the user as it is.
                                if (content.contains("成功")) {
                                    // data is read with optString and re-parsed, so it may be
                                    // either a nested object or a JSON-encoded string.
                                    JSONObject data = new JSONObject(jsonObject.optString("data"));
                                    JSONArray list = data.optJSONArray("list");
                                    List<list_comic> listComics = new ArrayList<>();
                                    // A missing or empty list gives an empty adapter plus the
                                    // not-found toast rather than an error.
                                    if (list != null && list.length() > 0) {
                                        for (int i = 0; i < list.length(); i++) {
                                            JSONObject obj = new JSONObject(list.optString(i));
                                            listComics.add(new list_comic(
                                                    obj.optString("name"),
                                                    obj.optString("serialize"),
                                                    obj.optString("pic"),
                                                    obj.optString("id"),
                                                    obj.optString("content")));
                                        }
                                    }
                                    runOnUiThread(() -> {
                                        comicadapter adapter = new comicadapter(listComics, context);
                                        soulist.setAdapter(adapter);
                                        // The adapter and layout manager are replaced on every
                                        // search, so results never accumulate across searches.
                                        soulist.setLayoutManager(new GridLayoutManager(context, 3));
                                        sou = false;
                                        if(listComics.size() == 0){
                                            Toast.makeText(context, "未找到相关漫画", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    runOnUiThread(() -> {
                                        sou = false;
                                        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                                    });
                                }
                            } catch (JSONException | IOException e){
                                runOnUiThread(() -> {
                                    sou = false;
                                    Toast.makeText(context, "搜索结果解析失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    });
                }
            });
        }else {
            sou = false;
            Toast.makeText(context, "搜索关键词不可为空！", Toast.LENGTH_SHORT).show();
        }
    }

}
