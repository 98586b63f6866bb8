/*
 * Keeps a persisted list of HTTP downloads in one engine shared across the process. Callers add,
 * enqueue and delete items. Each enqueued item runs executeDownload on one of three pool threads,
 * which streams into a .tmp file in the download directory and resumes with a Range request when
 * that file already exists. Changes to the list or to an item's status are written to a JSON file
 * in app storage and announced to listeners through callbacks posted to the main thread. On
 * construction the saved list is reloaded, and items left mid-download are reset to waiting and
 * restarted.
 */
package com.jalrator.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * 独立下载引擎 — 单例，与 Activity 生命周期解耦
 * 支持 HTTP 断点续传（HTTP Range），通过 OkHttp 实现
 * 通过 DownloadListener 通知 UI 更新
 * 状态值：0 等待，1 下载中，2 已完成，3 失败
 */
public class DownloadEngine {

    /**
     * Each add, status or removal callback is followed by onListChanged for the same listener.
     * Progress callbacks are not.
     */
    public interface DownloadListener {
        void onItemAdded(DownloadItem item);
        void onProgressChanged(DownloadItem item);
        void onStatusChanged(DownloadItem item);
        void onItemRemoved(DownloadItem item);
        default void onItemRemovedBatch(java.util.List<DownloadItem> items) {}
        void onListChanged();
    }

    /**
     * Declared volatile so the unlocked check in getInstance sees a fully constructed engine from
     * any thread.
     */
    private static volatile DownloadEngine instance;

    private final Context appContext;
    private final OkHttpClient client;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final List<DownloadItem> items;
    private final List<DownloadListener> listeners;
    private final File downloadDir;

    private static final String STORE_FILE = "downloads.json";
    private static final long PROGRESS_INTERVAL_MS = 300;

    private DownloadEngine(Context context) {
        this.appContext = context.getApplicationContext();
        this.client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        // At most three downloads transfer at once. Further enqueued items wait in the pool's
        // queue with their status already set to 1.
        this.executor = Executors.newFixedThreadPool(3);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Shared between the main thread and pool threads. Iteration, bulk edits and copies are
        // also wrapped in synchronized (items), because the wrapper only guards single calls.
        this.items = Collections.synchronizedList(new ArrayList<>());
        this.listeners = new ArrayList<>();

        // 公共下载目录下以包名命名的子目录
        downloadDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                appContext.getPackageName() + File.separator + "Downloads");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        // Loading must come first, because resumePendingDownloads works on the restored list.
        loadFromFile();
        resumePendingDownloads();
    }

    public static DownloadEngine getInstance(Context context) {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two engines. Only the first caller's context is
        // ever used.
        if (instance == null) {
            synchronized (DownloadEngine.class) {
                if (instance == null) {
                    instance = new DownloadEngine(context);
                }
            }
        }
        return instance;
    }

    // ========== 监听管理 ==========

    public void addListener(DownloadListener l) {
        // Adding the same listener twice has no effect, so each callback reaches it once.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(DownloadListener l) {
        listeners.remove(l);
    }

    // ========== 列表查询 ==========

    public List<DownloadItem> getItems() {
        synchronized (items) {
            // Returns a copy taken under the lock, so callers can iterate it while download
            // threads change the list.
            return new ArrayList<>(items);
        }
    }

    public List<DownloadItem> getDownloadingItems() {
        List<DownloadItem> result = new ArrayList<>();
        synchronized (items) {
            for (DownloadItem item : items) {
                // Both waiting and active items count as in progress.
                if (item.getStatus() == 1
                        || item.getStatus() == 0) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public List<DownloadItem> getCompletedItems() {
        List<DownloadItem> result = new ArrayList<>();
        synchronized (items) {
            for (DownloadItem item : items) {
                if (item.getStatus() == 2) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    // ========== 添加下载 ==========

    public void addDownload(String url, String fileName) {
        // The item is put at the front and announced but not started; enqueue begins the transfer.
        DownloadItem item = new DownloadItem(url, fileName);
        synchronized (items) {
            items.add(0, item);
        }
        saveToFile();
        notifyItemAdded(item);
    }

    public void addAndEnqueue(DownloadItem item) {
        synchronized (items) {
            items.add(0, item);
        }
        saveToFile();
        notifyItemAdded(item);
        enqueue(item);
    }

    public void enqueue(DownloadItem item) {
        // Only waiting items start. Switching to 1 before submitting makes a second enqueue of the
        // same item return here, and the read loop in executeDownload keeps going only while the
        // status stays 1.
        if (item.getStatus() != 0) return;
        item.setStatus(1);
        saveToFile();
        notifyStatusChanged(item);
        executor.execute(() -> executeDownload(item));
    }

    // ========== 删除操作 ==========

    public void deleteItem(DownloadItem item) {
        // The file is removed only when filePath is set, which executeDownload does after a
        // successful rename.
        if (item.getFilePath() != null) {
            File f = new File(item.getFilePath());
            if (f.exists()) f.delete();
        }
        synchronized (items) {
            items.remove(item);
        }
        saveToFile();
        notifyItemRemoved(item);
    }

    public void deleteItems(List<DownloadItem> toDelete) {
        // Files are deleted outside the lock; only the list edit is synchronized.
        for (DownloadItem item : toDelete) {
            if (item.getFilePath() != null) {
                File f = new File(item.getFilePath());
                if (f.exists()) f.delete();
            }
        }
        synchronized (items) {
            items.removeAll(toDelete);
        }
        saveToFile();
        // The same list object the caller passed in is handed to listeners later, on the main
        // thread.
        notifyItemRemovedBatch(toDelete);
    }

    public void clearCompleted() {
        List<DownloadItem> toRemove = new ArrayList<>();
        synchronized (items) {
            for (DownloadItem item : items) {
                // Only status 2 items are removed, and their files are deleted while the list lock
                // is held.
                if (item.getStatus() == 2) {
                    if (item.getFilePath() != null) {
                        File f = new File(item.getFilePath());
                        if (f.exists()) f.delete();
                    }
                    toRemove.add(item);
                }
            }
            items.removeAll(toRemove);
        }
        saveToFile();
        notifyItemRemovedBatch(toRemove);
    }

    public String getDownloadDirPath() {
        return downloadDir.getAbsolutePath();
    }

    // ========== 断点续传：恢复之前未完成的下载 ==========

    private void resumePendingDownloads() {
        // 将之前标记为下载中的项重置为等待
        synchronized (items) {
            for (DownloadItem item : items) {
                // Status 1 in the freshly loaded list means the saved state was mid-transfer.
                // Resetting it to 0 lets enqueue accept the item again.
                if (item.getStatus() == 1) {
                    item.setStatus(0);
                }
            }
        }
        // 自动入队所有等待项
        for (DownloadItem item : getItems()) {
            if (item.getStatus() == 0) {
                enqueue(item);
            }
        }
    }

    // ========== 执行断点续传下载 ==========

    private void executeDownload(DownloadItem item) {
        Response response = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // .tmp 临时文件用于断点续传
            File tmpFile = resolveInDownloadDir(item.getFileName() + ".tmp");
            // An existing .tmp from an earlier attempt sets the resume offset to its length,
            // replacing the saved byte count.
            if (tmpFile.exists()) {
                item.setDownloadedBytes(tmpFile.length());
            }

            // 构建请求，携带 Range 头实现断点续传
            Request.Builder reqBuilder = new Request.Builder().url(item.getUrl());
            if (item.getDownloadedBytes() > 0 && tmpFile.exists()) {
                // For example, a 1,000,000-byte .tmp sends "Range: bytes=1000000-", which asks for
                // the rest of the file.
                reqBuilder.header("Range", "bytes=" + item.getDownloadedBytes() + "-");
            }

            response = client.newCall(reqBuilder.build()).execute();

            // A non-2xx reply fails the item here. This path saves and notifies on its own because
            // it returns before the shared save at the end.
            if (!response.isSuccessful()) {
                item.setStatus(3);
                saveToFile();
                notifyStatusChanged(item);
                response.close();
                return;
            }

            if (response.code() != 206) {
                // The server sent the whole body, so the download starts again from the beginning.
                item.setDownloadedBytes(0);
            }

            // contentLength is the size of this response body and is -1 when unknown. For a 206
            // with 1,000,000 bytes already saved and 500,000 in the body, the total becomes
            // 1,500,000. An unknown length leaves totalBytes unchanged.
            long contentLength = response.body().contentLength();
            if (contentLength > 0) {
                // Range 响应只返回剩余部分
                item.setTotalBytes(item.getDownloadedBytes() + contentLength);
            }

            byte[] buffer = new byte[8192];
            is = response.body().byteStream();
            // The file is appended to only when resuming, so a fresh or restarted download
            // overwrites any old .tmp contents.
            fos = new FileOutputStream(tmpFile,
                    item.getDownloadedBytes() > 0); // append mode

            int bytesRead;
            long lastNotifyTime = 0;

            while ((bytesRead = is.read(buffer)) != -1) {
                // Another thread changing the status away from 1 stops the transfer between
                // chunks. The partial .tmp is kept for a later Range resume, and this return skips
                // the save and the status callback.
                if (item.getStatus() != 1) {
                    // 暂停/取消
                    is.close();
                    fos.close();
                    response.close();
                    return;
                }
                fos.write(buffer, 0, bytesRead);
                item.setDownloadedBytes(item.getDownloadedBytes() + bytesRead);

                long now = System.currentTimeMillis();
                // Progress callbacks are limited to one per 300 ms. lastNotifyTime starts at 0, so
                // the first chunk reports at once.
                if (now - lastNotifyTime >= PROGRESS_INTERVAL_MS) {
                    notifyProgressChanged(item);
                    lastNotifyTime = now;
                }
            }

            is.close();
            fos.close();
            response.close();

            // 下载完成，重命名 .tmp → 最终文件名
            File finalFile = resolveInDownloadDir(item.getFileName());
            // Only a successful rename sets filePath and status 2. If the rename fails, the .tmp
            // stays and the item is marked failed.
            if (tmpFile.renameTo(finalFile)) {
                item.setFilePath(finalFile.getAbsolutePath());
                item.setStatus(2);
            } else {
                item.setStatus(3);
            }

        } catch (Exception e) {
            // Network, file and name-check errors all end here. Streams are closed quietly, the
            // item fails, and control falls through to the save and callback below.
            closeQuietly(fos);
            closeQuietly(is);
            closeQuietly(response);
            item.setStatus(3);
        }

        // Reached after completion, a rename failure or an exception, but not after the early
        // returns above.
        saveToFile();
        notifyStatusChanged(item);
    }

    /**
     * Used on the error path so that a failing close does not throw out of the catch block.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private File resolveInDownloadDir(String name) throws IOException {
        File f = new File(downloadDir, name);
        // Compares canonical paths, so a name that resolves outside the directory, such as one
        // with ../, is rejected with IOException, which executeDownload turns into status 3. The
        // trailing separator stops a sibling such as Downloads2 from passing the prefix test.
        String base = downloadDir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    // ========== JSON 存取 ==========

    private File getStoreFile() {
        return new File(appContext.getFilesDir(), STORE_FILE);
    }

    /**
     * Synchronized on the engine so saves from pool threads and the main thread never write the
     * file at the same time. The items lock is nested inside and held only while serializing. The
     * whole list is rewritten each time, and failures are logged and ignored.
     */
    private synchronized void saveToFile() {
        try {
            JSONArray array = new JSONArray();
            synchronized (items) {
                for (DownloadItem item : items) {
                    array.put(item.toJson());
                }
            }
            File f = getStoreFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFromFile() {
        File f = getStoreFile();
        if (!f.exists()) return;

        try {
            FileInputStream fis = new FileInputStream(f);
            // Reads the whole file in one call into a buffer sized to its length.
            byte[] buffer = new byte[(int) f.length()];
            fis.read(buffer);
            fis.close();

            String json = new String(buffer, StandardCharsets.UTF_8);
            // An empty file leaves the list as it is.
            if (json.isEmpty()) return;

            JSONArray array = new JSONArray(json);
            synchronized (items) {
                // Replaces the in-memory list with the saved entries in saved order. If an entry
                // fails to parse, the entries before it stay and the exception is logged.
                items.clear();
                for (int i = 0; i < array.length(); i++) {
                    DownloadItem item = DownloadItem.fromJson(array.getJSONObject(i));
                    items.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ========== 主线程回调 ==========

    private void notifyItemAdded(DownloadItem item) {
        // Posting to the main looper means listeners run on the main thread even when the change
        // happened on a pool thread.
        mainHandler.post(() -> {
            for (DownloadListener l : listeners) {
                l.onItemAdded(item);
                l.onListChanged();
            }
        });
    }

    private void notifyProgressChanged(DownloadItem item) {
        mainHandler.post(() -> {
            for (DownloadListener l : listeners) {
                // Progress updates call only onProgressChanged, without onListChanged.
                l.onProgressChanged(item);
            }
        });
    }

    private void notifyStatusChanged(DownloadItem item) {
        mainHandler.post(() -> {
            for (DownloadListener l : listeners) {
                l.onStatusChanged(item);
                l.onListChanged();
            }
        });
    }

    private void notifyItemRemoved(DownloadItem item) {
        mainHandler.post(() -> {
            for (DownloadListener l : listeners) {
                l.onItemRemoved(item);
                l.onListChanged();
            }
        });
    }

    private void notifyItemRemovedBatch(List<DownloadItem> removed) {
        mainHandler.post(() -> {
            for (DownloadListener l : listeners) {
                // Listeners that do not override onItemRemovedBatch get the empty default,
                // followed by onListChanged.
                l.onItemRemovedBatch(removed);
                l.onListChanged();
            }
        });
    }
}
