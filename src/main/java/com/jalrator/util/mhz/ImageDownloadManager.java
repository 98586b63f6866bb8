/*
 * batchDownload gives each URL a numbered target file and hands it to a pool of three threads. At
 * most three images load at once, and they can finish in any order. Each worker makes a blocking
 * OkHttp call and streams the body into the .part file, reporting the percentage as it goes, then
 * renames the file. A download reports onCompleted on success and onError for an HTTP, folder,
 * rename or I/O failure. The single instance holds the application context, so an Activity passed
 * to getInstance is not kept alive by it.
 */
package com.jalrator.util.mhz;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads batches of images into a folder under getExternalFilesDir(null). Files are named by
 * their place in the batch (001.png, 002.jpg ...) so a folder lists in reading order; each file is
 * written as .part and renamed when complete. Listener calls come from the worker threads.
 */
public class ImageDownloadManager {
    public interface DownloadListener {
        void onProgress(String url, int progress);

        void onCompleted(String url, String filePath);

        void onError(String url, String error);

        void onPaused(String url);

        void onCancelled(String url);
    }

    private static volatile ImageDownloadManager instance;
    private final Context appContext;
    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private ImageDownloadManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static ImageDownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageDownloadManager.class) {
                if (instance == null) {
                    instance = new ImageDownloadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Queues every URL; relDir (e.g. "Download/comic/chapter") is created under the base folder.
     */
    public void batchDownload(List<String> urls, String relDir, DownloadListener listener) {
        File dir = new File(appContext.getExternalFilesDir(null), relDir);
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            // Example: the third URL ".../img/p.WEBP?x=1" gets the name "003.webp".
            File target = new File(dir, String.format(Locale.ROOT, "%03d%s", i + 1, extension(url)));
            // url and target are captured for each pass of the loop, and the method returns before
            // any download has started.
            executor.execute(() -> download(url, target, listener));
        }
    }

    private void download(String url, File target, DownloadListener listener) {
        // Bytes go to a sibling .part file, so a half-written image never carries the final name.
        File part = new File(target.getPath() + ".part");
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                listener.onError(url, "HTTP " + response.code());
                return;
            }
            File dir = target.getParentFile();
            // mkdirs returns false when the folder already exists, so isDirectory tells that case
            // apart from a real failure.
            if (dir != null && !dir.mkdirs() && !dir.isDirectory()) {
                listener.onError(url, "无法创建目录 " + dir);
                return;
            }
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // reported. Example: 4096 of 16384 bytes reports 25.
                    if (total > 0) {
                        listener.onProgress(url, (int) (done * 100 / total));
                    }
                }
            }
            if (!part.renameTo(target)) {
                listener.onError(url, "无法保存 " + target);
                return;
            }
            listener.onCompleted(url, target.getAbsolutePath());
        } catch (IOException | IllegalArgumentException e) {
            // Request.Builder throws IllegalArgumentException for a malformed URL. The partial
            // file is removed on any of these failures.
            part.delete();
            listener.onError(url, String.valueOf(e.getMessage()));
        }
    }

    private static String extension(String url) {
        // The query and fragment are cut off first, and a dot counts only after the last slash, so
        // "/a.b/img" has no extension. Any extension that is not a listed image type becomes .jpg.
        String path = url.replaceAll("[?#].*$", "");
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String ext = dot > slash ? path.substring(dot).toLowerCase(Locale.ROOT) : "";
        return ext.matches("\\.(png|jpe?g|gif|webp|bmp)") ? ext : ".jpg";
    }
}
