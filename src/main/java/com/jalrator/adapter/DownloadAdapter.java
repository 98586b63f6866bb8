package com.jalrator.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.util.DownloadItem;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 下载管理列表适配器：进度行、删除按钮、多选模式；点击已完成项用 FileProvider 打开文件
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    public interface OnItemActionListener {
        void onItemClick(DownloadItem item);
        void onDeleteClick(DownloadItem item);
        void onSelectionChanged(int selectedCount);
    }

    private final String authority;
    private final List<DownloadItem> items = new ArrayList<>();
    private final List<DownloadItem> selected = new ArrayList<>();
    private boolean selectMode = false;
    private OnItemActionListener listener;

    public DownloadAdapter(String fileProviderAuthority) {
        this.authority = fileProviderAuthority;
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<DownloadItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // 保留仍在列表中的选中项
        selected.retainAll(items);
        notifyDataSetChanged();
    }

    public void updateItem(DownloadItem item) {
        int index = items.indexOf(item);
        if (index >= 0) notifyItemChanged(index);
    }

    public void selectAll() {
        selected.clear();
        selected.addAll(items);
        notifyDataSetChanged();
        notifySelection();
    }

    public List<DownloadItem> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        selected.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    private void notifySelection() {
        if (listener != null) listener.onSelectionChanged(selected.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        holder.fileName.setText(item.getFileName());
        holder.icon.setImageResource(iconFor(item.getFileName()));

        int progress = item.getProgress();
        holder.progress.setIndeterminate(item.getStatus() == 1 && progress < 0);
        holder.progress.setProgress(Math.max(progress, 0));
        holder.progress.setVisibility(item.getStatus() == 2 ? View.GONE : View.VISIBLE);
        holder.status.setText(statusText(item.getStatus()));
        String size = item.getTotalBytes() > 0
                ? formatSize(item.getDownloadedBytes()) + " / " + formatSize(item.getTotalBytes())
                : formatSize(item.getDownloadedBytes());
        holder.tvProgress.setText(progress >= 0 && item.getStatus() != 2 ? progress + "%  " + size : size);

        holder.checkbox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(selected.contains(item));
        holder.checkbox.setOnCheckedChangeListener((b, checked) -> setSelected(item, checked));
        holder.btnDelete.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDeleteClick(item);
        });

        holder.itemView.setOnClickListener(v -> {
            if (selectMode) {
                holder.checkbox.setChecked(!holder.checkbox.isChecked());
                return;
            }
            if (item.getStatus() == 2) openFile(v.getContext(), item);
            if (listener != null) listener.onItemClick(item);
        });
    }

    private void setSelected(DownloadItem item, boolean checked) {
        if (checked) {
            if (!selected.contains(item)) selected.add(item);
        } else {
            selected.remove(item);
        }
        notifySelection();
    }

    private void openFile(Context context, DownloadItem item) {
        if (item.getFilePath() == null) return;
        File file = new File(item.getFilePath());
        if (!file.exists()) {
            Toasty.error(context, "文件不存在", Toast.LENGTH_SHORT, true).show();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            String mime = item.getMimeType();
            if (mime == null || mime.isEmpty()) mime = mimeFor(item.getFileName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toasty.warning(context, "没有应用可以打开此文件", Toast.LENGTH_SHORT, true).show();
        } catch (IllegalArgumentException e) {
            Toasty.error(context, "无法访问该文件", Toast.LENGTH_SHORT, true).show();
        }
    }

    private static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    private static String mimeFor(String fileName) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(fileName));
        return mime != null ? mime : "*/*";
    }

    private static int iconFor(String fileName) {
        switch (extension(fileName)) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "bmp": case "svg":
                return R.drawable.ic_file_image;
            case "mp4": case "m3u8": case "webm": case "mkv": case "avi": case "mov": case "flv": case "ts":
                return R.drawable.ic_file_video;
            case "mp3": case "wav": case "ogg": case "aac": case "flac": case "m4a":
                return R.drawable.ic_file_audio;
            case "apk":
                return R.drawable.ic_file_apk;
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return R.drawable.ic_file_archive;
            case "pdf":
                return R.drawable.ic_file_pdf;
            default:
                return R.drawable.ic_file_generic;
        }
    }

    private static String statusText(int status) {
        switch (status) {
            case 0: return "等待中";
            case 1: return "下载中";
            case 2: return "已完成";
            default: return "下载失败";
        }
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024f);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024f * 1024f));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView fileName;
        final TextView status;
        final TextView tvProgress;
        final ProgressBar progress;
        final CheckBox checkbox;
        final ImageButton btnDelete;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            fileName = itemView.findViewById(R.id.file_name);
            status = itemView.findViewById(R.id.status_text);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            progress = itemView.findViewById(R.id.progress_horizontal);
            checkbox = itemView.findViewById(R.id.checkbox);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
