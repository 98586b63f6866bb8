/*
 * Browses downloaded comics kept as folders under the app's external files Download directory,
 * first the comics and then a comic's chapters. A chapter's pages open in a full-screen dialog.
 * openComic is the shared state: null means the comic list is shown, otherwise it is the comic
 * folder whose chapters are listed. onStart re-lists whichever level is current so the list
 * matches the disk on return. The back key and the end button step from chapters back to comics
 * before closing. A comic folder that holds page files itself gets an extra first entry pointing
 * at that folder, which opens as one chapter.
 */
package com.jalrator.activity.mhz;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.mhz.downitem;
import com.jalrator.adapter.mhz.image;
import com.jalrator.list.mhz.list_downitem;
import com.jalrator.list.mhz.list_image;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads: the comics under Download/ (folders ImageDownloadManager fills), then a comic's
 * chapter folders, then an offline viewer (mhz_downvwcomic) of a chapter's saved pages. A comic
 * folder that holds pages directly (main.addDownloaditem with a bare comic name) opens as one
 * chapter. Back steps from the chapters to the comics before leaving.
 */
public class down extends BaseActivity {
    private RecyclerView downlist;
    private TextView title, emptyview;
    /**
     * Null while the comic list is shown.
     */
    private File openComic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend behind the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.mhz_down);
        downlist = findViewById(R.id.downlist);
        title = findViewById(R.id.title);
        emptyview = findViewById(R.id.empty_view);
        downlist.setLayoutManager(new LinearLayoutManager(this));
        // The end button reuses the back handling; the null event is never used because back is
        // handled before super is reached.
        findViewById(R.id.end).setOnClickListener(v -> onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (openComic == null) {
            showComics();
        } else {
            showChapters(openComic);
        }
    }

    private void showComics() {
        openComic = null;
        title.setText("我的下载");
        // Comics are listed newest-modified first.
        show(folders(new File(getExternalFilesDir(null), "Download"), false), R.layout.mhz_list_downitem);
    }

    private void showChapters(File comicDir) {
        openComic = comicDir;
        title.setText(comicDir.getName());
        List<list_downitem> chapters = folders(comicDir, true);
        // Loose pages at comic level become a first pseudo-chapter whose path is the comic folder
        // itself.
        if (!pages(comicDir).isEmpty()) {
            chapters.add(0, new list_downitem(comicDir.getName(), comicDir.getPath()));
        }
        show(chapters, R.layout.mhz_list_downchapter);
    }

    private void show(List<list_downitem> items, int layout) {
        downlist.setAdapter(new downitem(items, layout, item -> {
            // The layout id tells which level was clicked: comic rows open their chapters, chapter
            // rows open the viewer.
            if (layout == R.layout.mhz_list_downitem) {
                showChapters(new File(item.getFileuri()));
            } else {
                openViewer(item);
            }
        }));
        emptyview.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sub-folders of dir: newest first for comics, by name for chapters.
     */
    private static List<list_downitem> folders(File dir, boolean byName) {
        List<list_downitem> items = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which gives an empty list and
        // shows the empty view.
        File[] dirs = dir.listFiles(File::isDirectory);
        if (dirs == null) {
            return items;
        }
        // Chapter names compare as text, so "10" sorts before "2".
        Arrays.sort(dirs, byName ? (a, b) -> a.getName().compareTo(b.getName())
                : (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File d : dirs) {
            items.add(new list_downitem(d.getName(), d.getPath()));
        }
        return items;
    }

    /**
     * Finished page files of a chapter folder in file-name (= reading) order.
     */
    private static List<list_image> pages(File dir) {
        List<list_image> pages = new ArrayList<>();
        // Files ending in .part are left out.
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().endsWith(".part"));
        if (files != null) {
            // File sorts compare path names as text, so pages are in name order.
            Arrays.sort(files);
            for (File f : files) {
                pages.add(new list_image(f.getAbsolutePath()));
            }
        }
        return pages;
    }

    private void openViewer(list_downitem chapter) {
        // The viewer is a dialog over this screen; dismissing it returns to the chapter list with
        // openComic unchanged.
        Dialog viewer = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        viewer.setContentView(R.layout.mhz_downvwcomic);
        View control = viewer.findViewById(R.id.control);
        ((TextView) viewer.findViewById(R.id.comicbt)).setText(chapter.getTitle());
        viewer.findViewById(R.id.end).setOnClickListener(v -> viewer.dismiss());
        RecyclerView pageList = viewer.findViewById(R.id.comiclist);
        pageList.setLayoutManager(new LinearLayoutManager(this));
        pageList.setAdapter(new image(pages(new File(chapter.getFileuri())),
                v -> control.setVisibility(control.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
        viewer.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the chapter level, back returns to the comic list instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK && openComic != null) {
            showComics();
            return true;
        }
        // On the comic level, back closes the screen; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
