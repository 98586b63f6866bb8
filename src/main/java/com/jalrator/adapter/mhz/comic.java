package com.jalrator.adapter.mhz;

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
import com.jalrator.R;
import com.jalrator.activity.mhz.vwcomic;
import com.jalrator.list.mhz.list_comic;

import java.util.List;

/**
 * Comic grid cell (cover and title) for the home "latest" grid (mode 1), the tag grid and search
 * results (mode 0) and the reading history. A tap opens vwcomic with comicID, comicPic and
 * comicTitle.
 */
public class comic extends RecyclerView.Adapter<comic.comicholder> {
    private final Context context;
    private final List<list_comic> comicList;
    private final int mode;

    public comic(Context context, List<list_comic> comicList, int mode) {
        this.context = context;
        this.comicList = comicList;
        this.mode = mode;
    }

    /**
     * The backing list itself: main appends the next page to it and then notifies the adapter.
     */
    public List<list_comic> getComicList() {
        return comicList;
    }

    @NonNull
    @Override
    public comicholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mhz_list_comic, parent, false);
        return new comicholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull comicholder holder, int position) {
        list_comic item = comicList.get(position);
        holder.title.setText(item.getTitle());
        // The home grid (mode 1) keeps titles to one line; tag and search grids allow two.
        holder.title.setMaxLines(mode == 1 ? 1 : 2);
        Glide.with(holder.pic).load(item.getPic()).placeholder(R.mipmap.pla).error(R.mipmap.noimg)
                .centerCrop().into(holder.pic);
        holder.click.setOnClickListener(v -> {
            Intent intent = new Intent(context, vwcomic.class);
            intent.putExtra("comicID", item.getComicID());
            intent.putExtra("comicPic", item.getPic());
            intent.putExtra("comicTitle", item.getTitle());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return comicList.size();
    }

    public static class comicholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title;
        LinearLayout click;

        public comicholder(@NonNull View view) {
            super(view);
            pic = view.findViewById(R.id.pic);
            title = view.findViewById(R.id.title);
            click = view.findViewById(R.id.click);
        }
    }
}
