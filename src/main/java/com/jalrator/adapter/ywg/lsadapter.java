/*
 * Reuses the shelf rows for history and adds a long press that deletes the row's record. After a
 * successful delete the history list is rebuilt through ls.initLsbook.
 */
package com.jalrator.adapter.ywg;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.jalrator.activity.ywg.ls;
import com.jalrator.list.ywg.list_book;
import com.jalrator.util.ywg.FileStorageUtils;
import com.jalrator.util.ywg.ShowUtw;

import org.json.JSONException;

import java.util.List;

/**
 * Reading-history rows: the same rows as the shelf (a tap opens the comic), but a long press offers
 * to delete the history record ls/&lt;title&gt;.comic instead of the shelf file.
 */
public class lsadapter extends bookadapter {
    /**
     * Kept here because the long-press handler needs them after the superclass has bound the row.
     */
    private final Context context;
    private final List<list_book> records;

    public lsadapter(Context context, List<list_book> records) {
        super(context, records);
        this.context = context;
        this.records = records;
    }

    @Override
    public void onBindViewHolder(@NonNull bookadapterholder holder, int position) {
        // The superclass binds the row and its tap first; only the long press is added here.
        super.onBindViewHolder(holder, position);
        // A title "X" gives the relative path "ls/X.comic" handed to FileStorageUtils.
        String fileuri = "ls/" + records.get(position).getTitle() + ".comic";
        holder.click.setOnLongClickListener(v -> {
            ShowUtw.show(context, "温馨提示", "是否删除该记录？", "确定", "取消", new ShowUtw.UtwOnclickB() {
                @Override
                public void clickA() {
                    if (new FileStorageUtils(context).deleteFile(fileuri)) {
                        Toast.makeText(context, "删除记录成功！", Toast.LENGTH_SHORT).show();
                        try {
                            // A JSONException while rebuilding is dropped; the delete itself has
                            // already succeeded.
                            ls.initLsbook(context);
                        } catch (JSONException ignored) {
                        }
                    } else {
                        Toast.makeText(context, "删除记录失败！", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void clickB() {
                }
            });
            // Returning true consumes the long press, so the row's tap does not also fire.
            return true;
        });
    }
}
