/*
 * Holds the state of one download and turns it into a JSON object and back, so a list of downloads
 * can be saved and restored. url and fileName are fixed at construction, while status, path and
 * byte counts can change afterwards. Each write to a volatile field is seen by other threads
 * without locking. toJson writes a null path or mime type as an empty string, and fromJson turns
 * an empty string back into null, so a round trip keeps null as null.
 */
package com.jalrator.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download of DownloadEngine. Status: 0 waiting, 1 downloading, 2 done, 3 failed. Progress fields are
 * written by the download thread and read on the UI thread.
 */
public class DownloadItem {
    private final String url;
    private final String fileName;
    private volatile int status;
    private volatile String filePath;
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private String mimeType;

    public DownloadItem(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
        this.status = 0;
    }

    public String getUrl() { return url; }
    public String getFileName() { return fileName; }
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

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("url", url);
            o.put("fileName", fileName);
            o.put("status", status);
            // JSONObject.put removes the key when the value is null, so the empty string keeps the
            // key present in the saved object.
            o.put("filePath", filePath == null ? "" : filePath);
            o.put("downloadedBytes", downloadedBytes);
            o.put("totalBytes", totalBytes);
            o.put("mimeType", mimeType == null ? "" : mimeType);
        } catch (JSONException ignored) {
        }
        return o;
    }

    public static DownloadItem fromJson(JSONObject o) {
        DownloadItem item = new DownloadItem(o.optString("url"), o.optString("fileName"));
        // Missing keys fall back to status 0 (waiting) and zero byte counts; a status is restored
        // exactly as stored, including 1 (downloading).
        item.status = o.optInt("status", 0);
        String path = o.optString("filePath", "");
        item.filePath = path.isEmpty() ? null : path;
        item.downloadedBytes = o.optLong("downloadedBytes", 0);
        item.totalBytes = o.optLong("totalBytes", 0);
        String mime = o.optString("mimeType", "");
        item.mimeType = mime.isEmpty() ? null : mime;
        return item;
    }
}
