package com.jalrator.util;

import org.json.JSONObject;

/**
 * 下载任务条目：DownloadEngine 存取、download_manager 展示
 * 状态值：0 等待，1 下载中，2 已完成，3 失败
 * Identity is the object itself (items.remove/removeAll compare instances).
 */
public class DownloadItem {

    private final String url;
    private final String fileName;
    // Written by download threads, read on the UI thread.
    private volatile int status = 0;
    private volatile String filePath;
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private volatile String mimeType;
    private final long createTime;

    public DownloadItem(String url, String fileName) {
        this(url, fileName, System.currentTimeMillis());
    }

    private DownloadItem(String url, String fileName, long createTime) {
        this.url = url;
        this.fileName = fileName;
        this.createTime = createTime;
    }

    public String getUrl() { return url; }
    public String getFileName() { return fileName; }
    public long getCreateTime() { return createTime; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getDownloadedBytes() { return downloadedBytes; }
    public void setDownloadedBytes(long downloadedBytes) { this.downloadedBytes = downloadedBytes; }

    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    /** 0-100, or -1 while the total size is unknown. */
    public int getProgress() {
        if (status == 2) return 100;
        if (totalBytes <= 0) return -1;
        return (int) Math.min(100, downloadedBytes * 100 / totalBytes);
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", url);
            obj.put("fileName", fileName);
            obj.put("status", status);
            obj.put("filePath", filePath == null ? "" : filePath);
            obj.put("downloadedBytes", downloadedBytes);
            obj.put("totalBytes", totalBytes);
            obj.put("mimeType", mimeType == null ? "" : mimeType);
            obj.put("createTime", createTime);
        } catch (Exception ignored) { }
        return obj;
    }

    public static DownloadItem fromJson(JSONObject obj) {
        DownloadItem item = new DownloadItem(obj.optString("url", ""), obj.optString("fileName", ""),
                obj.optLong("createTime", System.currentTimeMillis()));
        item.status = obj.optInt("status", 0);
        String path = obj.optString("filePath", "");
        item.filePath = path.isEmpty() ? null : path;
        item.downloadedBytes = obj.optLong("downloadedBytes", 0);
        item.totalBytes = obj.optLong("totalBytes", 0);
        String mime = obj.optString("mimeType", "");
        item.mimeType = mime.isEmpty() ? null : mime;
        return item;
    }
}
