/*
 * Binds a list of DownloadItem rows and switches between two modes. In normal mode a row shows a
 * delete button, and a tap reports the item and opens a finished file. In select mode a tap
 * toggles the row in a selection set. The owner feeds rows through setItems and updateItem, and
 * learns of taps, deletes and the selected count through OnItemActionListener. setItems and
 * setSelectMode keep the selection set within the item list, and each change to the set is
 * followed by a redraw and a count report.
 */
package com.jalrator.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.util.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import es.dmoral.toasty.Toasty;

/**
 * Rows of the download manager: icon by file type, progress or size, delete button, and a select mode with
 * check boxes. A tap on a finished file opens it through the given FileProvider authority.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    /**
     * Callbacks to the screen that owns the list; the listener may be left unset, as it is checked
     * for null before each call.
     */
    public interface OnItemActionListener {
        void onItemClick(DownloadItem item);

        void onDeleteClick(DownloadItem item);

        void onSelectionChanged(int selectedCount);
    }

    /**
     * FileProvider authority passed to getUriForFile when a finished file is opened.
     */
    private final String authority;
    private final List<DownloadItem> items = new ArrayList<>();
    /**
     * Holds items by DownloadItem's equals and hashCode, which also decide the indexOf lookup in
     * updateItem.
     */
    private final Set<DownloadItem> selected = new HashSet<>();
    private OnItemActionListener listener;
    private boolean selectMode;

    public DownloadAdapter(String authority) {
        this.authority = authority;
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<DownloadItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // Drops selections whose items are gone from the new list, so the selected count can
        // shrink without a callback.
        selected.retainAll(items);
        notifyDataSetChanged();
    }

    public void updateItem(DownloadItem item) {
        // An item not in the list is ignored; otherwise only its own row is redrawn.
        int index = items.indexOf(item);
        if (index >= 0) notifyItemChanged(index);
    }

    public void setSelectMode(boolean on) {
        selectMode = on;
        // Entering and leaving select mode both start from an empty selection and report 0.
        selected.clear();
        notifyDataSetChanged();
        if (listener != null) listener.onSelectionChanged(0);
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void selectAll() {
        selected.addAll(items);
        notifyDataSetChanged();
        if (listener != null) listener.onSelectionChanged(selected.size());
    }

    public List<DownloadItem> getSelectedItems() {
        // Walks items rather than the set, so the result keeps list order.
        List<DownloadItem> result = new ArrayList<>();
        for (DownloadItem item : items) {
            if (selected.contains(item)) result.add(item);
        }
        return result;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        Context context = holder.itemView.getContext();
        holder.icon.setImageResource(iconFor(item.getFileName()));
        holder.name.setText(item.getFileName());
        long done = item.getDownloadedBytes(), total = item.getTotalBytes();
        // Computed in long before the cast: 512 of 2048 bytes gives 25, and an unknown or zero
        // total gives 0.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        // Status 2 is the finished state for every check in this method and in the click handler.
        switch (item.getStatus()) {
            case 1:
                holder.status.setText("下载中 " + percent + "%");
                break;
            case 2:
                holder.status.setText("已完成");
                break;
            case 3:
                holder.status.setText("下载失败");
                break;
            default:
                holder.status.setText("等待中");
        }
        holder.progress.setVisibility(item.getStatus() == 2 ? View.GONE : View.VISIBLE);
        holder.progress.setProgress(percent);
        // Finished items show only their size; others show the downloaded size, then a slash and
        // the total when the total is known.
        holder.size.setText(Formatter.formatFileSize(context, done)
                + (total > 0 && item.getStatus() != 2 ? " / " + Formatter.formatFileSize(context, total) : ""));
        // The check box and the delete button are shown one at a time, by mode.
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selected.contains(item));
        holder.delete.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        holder.delete.setOnClickListener(v -> {
            if (listener != null) listener.onDeleteClick(item);
        });
        holder.itemView.setOnClickListener(v -> {
            if (selectMode) {
                // remove returns false for an unselected item, which is then added, so each tap
                // flips the row.
                if (!selected.remove(item)) selected.add(item);
                notifyItemChanged(holder.getBindingAdapterPosition());
                if (listener != null) listener.onSelectionChanged(selected.size());
                return;
            }
            // The listener hears every normal-mode tap, whatever the status; opening follows only
            // for a finished item with a path.
            if (listener != null) listener.onItemClick(item);
            if (item.getStatus() == 2 && item.getFilePath() != null) open(context, item);
        });
    }

    private void open(Context context, DownloadItem item) {
        File file = new File(item.getFilePath());
        // The stored path may point to a file deleted since the download.
        if (!file.exists()) {
            Toasty.error(context, "文件不存在", Toasty.LENGTH_SHORT, true).show();
            return;
        }
        String mime = item.getMimeType();
        // Without a stored MIME type, one is looked up from the lower-cased file extension; an
        // unknown extension leaves mime null.
        if (mime == null || mime.isEmpty()) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        }
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime != null ? mime : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Wrapped so that a missing handler gives a toast instead of a crash.
            context.startActivity(Intent.createChooser(intent, "打开文件"));
        } catch (ActivityNotFoundException e) {
            Toasty.error(context, "没有应用可以打开此文件", Toasty.LENGTH_SHORT, true).show();
        }
    }

    private static int iconFor(String name) {
        // A null name falls through every check to the generic icon; names are lower-cased, so
        // "clip.MP4" matches the video pattern.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // matches needs the whole name to fit, so each pattern tests the ending after a dot; the
        // first match in this order wins.
        if (n.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)$")) return R.drawable.ic_file_image;
        if (n.matches(".*\\.(mp4|mkv|avi|mov|flv|m3u8|webm)$")) return R.drawable.ic_file_video;
        if (n.matches(".*\\.(mp3|wav|flac|aac|m4a|ogg)$")) return R.drawable.ic_file_audio;
        if (n.endsWith(".apk")) return R.drawable.ic_file_apk;
        if (n.matches(".*\\.(zip|rar|7z|tar|gz)$")) return R.drawable.ic_file_archive;
        if (n.endsWith(".pdf")) return R.drawable.ic_file_pdf;
        return R.drawable.ic_file_generic;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, status, size;
        final ProgressBar progress;
        final CheckBox checkBox;
        final ImageButton delete;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.file_name);
            status = itemView.findViewById(R.id.status_text);
            size = itemView.findViewById(R.id.tv_size_value);
            progress = itemView.findViewById(R.id.progress_horizontal);
            checkBox = itemView.findViewById(R.id.checkbox);
            delete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
