/*
 * Renders comics as ywg_list_comic rows. Each row has a center-cropped cover that shows the pla
 * placeholder until Glide cross-fades the image in, plus the title and a description. Tapping a
 * row opens vwcomic with the comic's id as "cid". The list is held by reference and returned by
 * getListComicList, so a caller can extend it and then notify the adapter.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.jalrator.R;
import com.jalrator.activity.ywg.vwcomic;
import com.jalrator.list.ywg.list_comic;

import java.util.List;

public class comicadapter extends RecyclerView.Adapter<comicadapter.comicadapterholder> {
    private List<list_comic> listListComicList;
    private Context context;
    public comicadapter(List<list_comic> listListComicList, Context context) {
        this.listListComicList = listListComicList;
        this.context = context;
    }

    @NonNull
    @Override
    public comicadapter.comicadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ywg_list_comic,parent,false);
        comicadapterholder holder = new comicadapterholder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull comicadapter.comicadapterholder holder, int position) {
        // Glide.with(view) ties the request to that view's lifecycle, and into(holder.pic) cancels
        // any earlier load on the same view, so a recycled row does not show the previous cover.
        Glide.with(holder.pic)
                .load(listListComicList.get(position).getPic())
                .centerCrop()
                .apply(new RequestOptions())
                .centerCrop()
                .placeholder(R.mipmap.pla)
                .transition(DrawableTransitionOptions.withCrossFade())  //设置为渐入动画
                .into(holder.pic);
        holder.title.setText(listListComicList.get(position).getTitle());
        holder.content.setText(listListComicList.get(position).getContent());
        // Visibility is set in both branches because rows are recycled: an empty description hides
        // the view, and a later non-empty one must show it again. getContent must not return null,
        // or isEmpty throws.
        if (listListComicList.get(position).getContent().isEmpty()){
            holder.content.setVisibility(View.GONE);
        }
        else {
            holder.content.setVisibility(View.VISIBLE);
        }
        // Captured per binding so the tap opens the comic this row showed when it was bound.
        String comicID = listListComicList.get(position).getId();
        holder.click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,vwcomic.class);
                intent.putExtra("cid",comicID);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listListComicList.size();
    }

    public List<list_comic> getListComicList(){
        return listListComicList;
    }

    /**
     * Looks up the row's text views, cover and clickable container once, when the view is
     * inflated.
     */
    public static class comicadapterholder extends RecyclerView.ViewHolder {
        TextView title,update,content;
        ImageView pic;
        LinearLayout click;
        public comicadapterholder(@NonNull View view) {
            super(view);
            pic = view.findViewById(R.id.pic);
            title = view.findViewById(R.id.title);
            update = view.findViewById(R.id.update);
            content = view.findViewById(R.id.content);
            click = view.findViewById(R.id.click);
        }
    }
}
