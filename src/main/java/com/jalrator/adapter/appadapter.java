/*
 * Shows list_app entries as cards and starts the app behind a card when it is tapped.
 * onBindViewHolder sets the title, description and icon, sends a tap to the static open and sends
 * a long-press to the optional listener. open and bindIcon are static so that other lists can
 * start apps and draw icons the same way, as likeapp_adapter does for its icons.
 */
package com.jalrator.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalrator.R;
import com.jalrator.activity.web;
import com.jalrator.list.list_app;

import java.util.List;

/**
 * App cards of the launcher: a tap opens the app (type 0: its activity with extra "json", type 1: its
 * page in web), a long-press goes to the listener.
 */
public class appadapter extends RecyclerView.Adapter<appadapter.ViewHolder> {

    public interface OnItemLongClickListener {
        void onItemLongClick(list_app app);
    }

    private final List<list_app> list;
    private final Context context;
    private OnItemLongClickListener longClickListener;

    public appadapter(List<list_app> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    /** Starts the app an entry stands for; an unknown class does nothing. */
    public static void open(Context context, list_app app) {
        // Only app types 0 and 1 start anything; for any other type a tap does nothing.
        if (app.getApptype() == 0) {
            if (app.getaClass() != null) {
                // A null or empty extra is sent as "{}", so the target always receives JSON object
                // text.
                String json = app.getPutExtra() != null && !app.getPutExtra().isEmpty() ? app.getPutExtra() : "{}";
                context.startActivity(new Intent(context, app.getaClass()).putExtra("json", json));
            }
        } else if (app.getApptype() == 1) {
            // Type 1 opens the app's URL in the web activity as its weburl extra.
            context.startActivity(new Intent(context, web.class).putExtra("weburl", app.getAppurl()));
        }
    }

    /** Local mipmap, or the remote icon URL through Glide. */
    static void bindIcon(ImageView view, list_app app) {
        if (app.isRemoteIcon()) {
            // Here the icon name is the URL; the app mipmap shows while it loads.
            Glide.with(view).load(app.getIconName()).placeholder(R.mipmap.app).into(view);
        } else {
            // An icon id of 0 means none and falls back to the app mipmap.
            view.setImageResource(app.getAppicon() != 0 ? app.getAppicon() : R.mipmap.app);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        list_app app = list.get(position);
        holder.title.setText(app.getApptitle());
        holder.desc.setText(app.getAppdesc());
        bindIcon(holder.icon, app);
        holder.itemView.setOnClickListener(v -> open(context, app));
        holder.itemView.setOnLongClickListener(v -> {
            // Without a listener, the press is not consumed.
            if (longClickListener == null) return false;
            longClickListener.onItemLongClick(app);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView desc;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appicon);
            title = itemView.findViewById(R.id.apptitle);
            desc = itemView.findViewById(R.id.appdesc);
        }
    }
}
