/*
 * Shows the bookshelf. Each list_book entry becomes a ywg_list_book row with a center-inside cover
 * that Glide cross-fades in, the title, the update text and a reading-progress line. A tap opens
 * vwcomic with the book's id as the "cid" extra. A long press asks through ShowUtw whether to
 * remove the book. On confirmation it deletes the book's shelf file under book/ and calls
 * main.initBook to reload the shelf.
 */
package com.jalrator.adapter.ywg;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.jalrator.R;
import com.jalrator.activity.ywg.main;
import com.jalrator.activity.ywg.vwcomic;
import com.jalrator.list.ywg.list_book;
import com.jalrator.util.ywg.FileStorageUtils;
import com.jalrator.util.ywg.ShowUtw;

import java.util.List;

import org.json.JSONException;

public class bookadapter extends RecyclerView.Adapter<bookadapter.bookadapterholder> {
    private Context context;
    private List<list_book> listBookList;
    public bookadapter(Context context, List<list_book> listBookList) {
        this.context = context;
        this.listBookList = listBookList;
    }

    @NonNull
    @Override
    public bookadapter.bookadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ywg_list_book,parent,false);
        bookadapterholder holder = new bookadapterholder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull bookadapter.bookadapterholder holder, int position) {
        Glide.with(holder.pic.getContext())
                .load(listBookList.get(position).getPic())
                .centerInside()
                .apply(new RequestOptions())
                .transition(DrawableTransitionOptions.withCrossFade())  //设置为渐入动画
                .into(holder.pic);
        holder.title.setText(listBookList.get(position).getTitle());
        holder.uptext.setText(listBookList.get(position).getUptext());
        // getThisposition is a numeric string, and Integer.valueOf throws NumberFormatException if
        // it is not a whole number. The stored value is shown plus one, so a stored "4" with a
        // count of "20" displays 看到:5章/ 总20章.
        int thisp = Integer.valueOf(listBookList.get(position).getThisposition());
        holder.lsjl.setText("看到:"+(String.valueOf(thisp+1))+"章"+"/ 总"+listBookList.get(position).getCount()+"章");
        // Captured per binding so the tap listener opens this row's comic even after the holder is
        // reused.
        String comicID = listBookList.get(position).getId();
        holder.click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, vwcomic.class);
                intent.putExtra("cid",comicID);
                context.startActivity(intent);
            }
        });
        // The shelf file is located by title, so the long-press delete targets book/<title>.comic
        // for this row.
        String fileuri = "book/"+listBookList.get(position).getTitle()+".comic";
        holder.click.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The callback's clickA branch removes the book and clickB does nothing, so
                // dismissing through the second choice leaves the shelf unchanged.
                ShowUtw.show(context, "温馨提示",
                        "是否移除书架？",
                        "确定", "取消",
                        new ShowUtw.UtwOnclickB() {
                            @Override
                            public void clickA() {
                                //删除该书的书架文件
                                if (new FileStorageUtils(context).deleteFile(fileuri)){
                                    Toast.makeText(context,"移除书架成功！",Toast.LENGTH_SHORT).show();
                                    // The shelf reloads only after a successful delete; a
                                    // JSONException from main.initBook is caught with no action,
                                    // so the displayed list stays as it was.
                                    try {
                                        main.initBook(context);
                                    } catch (JSONException e) {}
                                }
                                else {
                                    Toast.makeText(context,"移除书架失败！",Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void clickB() {

                            }
                        });
                // Returning true consumes the long press, so the tap listener does not also fire
                // and open the comic.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return listBookList.size();
    }

    /**
     * Resolves the cover, title, update, progress and clickable container views once when the row
     * is created.
     */
    public static class bookadapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title,uptext,lsjl;
        LinearLayout click;
        public bookadapterholder(@NonNull View view) {
            super(view);
            pic = view.findViewById(R.id.pic);
            uptext = view.findViewById(R.id.uptext);
            lsjl = view.findViewById(R.id.lsjl);
            title = view.findViewById(R.id.title);
            click = view.findViewById(R.id.click);
        }
    }
}
