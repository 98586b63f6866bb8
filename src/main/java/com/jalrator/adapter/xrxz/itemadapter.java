/*
 * Binds a list of list_item entries to rows inflated from xrxz_list_item. Each row shows a
 * center-cropped image that Glide loads from the entry's image URL with a cross-fade, plus the
 * entry's title and view count. Tapping a row starts the viewitem activity with the entry's gid
 * and title as extras. The list is held by reference and returned by getItemList, so a caller that
 * changes it must notify the adapter.
 */
package com.jalrator.adapter.xrxz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.jalrator.R;
import com.jalrator.activity.xrxz.viewitem;
import com.jalrator.list.xrxz.list_item;

import java.util.List;

public class itemadapter extends RecyclerView.Adapter<itemadapter.itemadapterholder> {
    private List<list_item> itemList;
    private Context context;
    public itemadapter(Context context, List<list_item> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    //创建列表项视图
    @NonNull
    @Override
    public itemadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.xrxz_list_item,parent,false);
        itemadapterholder holder = new itemadapterholder(view);
        return holder;
    }

    //添加内容
    @Override
    public void onBindViewHolder(@NonNull itemadapterholder holder, @SuppressLint("RecyclerView") int position) {
        String imageurl = itemList.get(position).getImageurl();
        // gid and title are copied into locals so the click listener below keeps this binding's
        // values even after the row is recycled for another position.
        String gid = itemList.get(position).getGid();     //设置gid
        String itemtitle = itemList.get(position).getTitle();     //设置itemtitle
        Glide.with(context)
                .load(imageurl)
                .transition(DrawableTransitionOptions.withCrossFade())  //设置为渐入动画
                .apply(new RequestOptions())
                .centerCrop()
                .into(holder.image);
        holder.views.setText(itemList.get(position).getViews());
        holder.title.setText(itemList.get(position).getTitle());
        holder.click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context given to the constructor launches viewitem, and the extras go under
                // the keys "gid" and "title".
                Intent intent = new Intent(context,viewitem.class);
                intent.putExtra("gid",gid).putExtra("title",itemtitle);
                context.startActivity(intent);
            }
        });
        Log.d("mainlog", "onResponse: "+imageurl);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public List<list_item> getItemList(){
        return itemList;
    }

    /**
     * Finds the four child views once per inflated row so that binding does not repeat
     * findViewById; click is the container that receives the tap.
     */
    public static class itemadapterholder extends RecyclerView.ViewHolder {
        LinearLayout click;
        ImageView image;
        TextView title,views;
        public itemadapterholder(@NonNull View view) {
            super(view);
            click = view.findViewById(R.id.click);
            views = view.findViewById(R.id.views);
            title = view.findViewById(R.id.title);
            image = view.findViewById(R.id.image);
        }
    }
}
