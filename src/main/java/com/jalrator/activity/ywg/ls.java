/*
 * Lists saved history entries. initLsbook reads every file in the "ls" directory through
 * FileStorageUtils, parses each one as JSON into a list_book, and installs a fresh lsadapter on
 * lslist. Both fields are static and set in onCreate, so initLsbook can be called without an
 * instance. It does nothing until an ls activity has been created.
 */
package com.jalrator.activity.ywg;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.adapter.ywg.lsadapter;
import com.jalrator.list.ywg.list_book;
import com.jalrator.util.ywg.FileStorageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ls extends com.jalrator.activity.BaseActivity {
    public static RecyclerView lslist;
    public static FileStorageUtils fileStorageUtils;
    /**
     * Throws JSONException when any non-empty file is not valid JSON, which stops the rebuild
     * before the adapter is replaced; callers here ignore it, so the previous list stays shown.
     */
    public static void initLsbook(Context context) throws JSONException {
        if (fileStorageUtils == null) {
            Log.e("ls", "fileStorageUtils is null in initLsbook");
            return;
        }
        List<list_book> lsbookList = new ArrayList<>();
        String lsdir = "ls";
        // Files come in the order getDirListByTime returns for its false flag, and that order
        // becomes the row order.
        List<String> list_ls_files = fileStorageUtils.getDirListByTime(lsdir, false);
        for(String o : list_ls_files){
            if (o == null || o.isEmpty()) {
                continue;
            }
            
            // 检查文件是否存在
            if (!fileStorageUtils.isFileExists(lsdir + "/" + o)) {
                continue;
            }
            
            String comic_json = fileStorageUtils.readFile(lsdir + "/" + o);
            if (comic_json == null || comic_json.isEmpty()) {
                continue;
            }
            
            JSONObject json = new JSONObject(comic_json);
            // Missing keys become empty strings through optString rather than failing.
            lsbookList.add(new list_book(
                    json.optString("title"),
                    json.optString("pic"),
                    json.optString("uptext"),
                    json.optString("id"),
                    json.optString("this"),
                    json.optString("count")
            ));
        }
        lsadapter adapter = new lsadapter(context, lsbookList);
        lslist.setAdapter(adapter);
        lslist.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.ywg_ls);
        
        // 在 onCreate 中初始化这些变量
        fileStorageUtils = new FileStorageUtils(this);
        lslist = findViewById(R.id.lslist);
        
        // 设置返回按钮点击事件
        findViewById(R.id.end).setOnClickListener(v -> finish());
        
        // 先删除再初始化
        findViewById(R.id.clear).setOnClickListener(view -> {
            fileStorageUtils.deleteDir("ls");
            try {
                initLsbook(ls.this);
            } catch (JSONException ignored) {
            }
        });
        
        try {
            initLsbook(this);
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onStart() {
        // Rebuilds each time the activity becomes visible, so changes to the "ls" directory made
        // while it was hidden show on return; on first launch this runs right after the onCreate
        // build.
        super.onStart();
        try {
            initLsbook(ls.this);
        } catch (JSONException ignored) {
        }
    }
}
