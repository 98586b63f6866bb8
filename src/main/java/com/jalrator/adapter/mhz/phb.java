/*
 * Lists ranked comics as a rank label and a title. A tap starts vwcomic with the comic's id and
 * title, the only two extras this adapter sends.
 */
package com.jalrator.adapter.mhz;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.mhz.vwcomic;
import com.jalrator.list.mhz.list_phb;

import java.util.List;

/**
 * Ranking cell: rank number and title. The ranking has no cover, so vwcomic gets no comicPic.
 */
public class phb extends RecyclerView.Adapter<phb.phbholder> {
    private final Context context;
    private final List<list_phb> phbList;

    public phb(Context context, List<list_phb> phbList) {
        this.context = context;
        this.phbList = phbList;
    }

    @NonNull
    @Override
    public phbholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mhz_list_phb, parent, false);
        return new phbholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull phbholder holder, int position) {
        list_phb item = phbList.get(position);
        // The rank shown comes straight from the item, not from the row position.
        holder.xuhao.setText(item.getXuhao());
        holder.title.setText(item.getTitle());
        // Starting from the adapter's own context; nothing in this class adds new-task flags.
        holder.click.setOnClickListener(v -> {
            Intent intent = new Intent(context, vwcomic.class);
            intent.putExtra("comicID", item.getComicID());
            intent.putExtra("comicTitle", item.getTitle());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return phbList.size();
    }

    public static class phbholder extends RecyclerView.ViewHolder {
        TextView xuhao, title;
        LinearLayout click;

        public phbholder(@NonNull View view) {
            super(view);
            xuhao = view.findViewById(R.id.xuhao);
            title = view.findViewById(R.id.title);
            click = view.findViewById(R.id.click);
        }
    }
}
