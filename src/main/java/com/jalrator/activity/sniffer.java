/*
 * Hosts a web page tab plus image, video and audio tabs in a ViewPager2 and gathers the media
 * resources the page reports while it loads. SnifferPagerAdapter owns the four fragments; the web
 * fragment gets this activity as its SnifferCallback and calls back on page start, progress,
 * finish and each resource found. Each resource is routed by its type into the matching tab, and
 * the tab labels are redrawn with counts. Loading a new URL or refreshing first empties the three
 * media lists and resets the labels, so results from different pages do not mix.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrator.R;
import com.jalrator.adapter.sniffer.SnifferPagerAdapter;
import com.jalrator.fragment.sniffer.SnifferWebFragment;
import com.jalrator.list.SnifferResource;

public class sniffer extends BaseActivity implements SnifferWebFragment.SnifferCallback {

    /**
     * Index matches pager position: 0 is the web page, 1 to 3 are images, videos and audio in the
     * order onResourceFound uses.
     */
    private static final String[] TAB_NAMES = {"网页", "图片", "视频", "音频"};
    private EditText editUrl;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private SnifferPagerAdapter pagerAdapter;
    private Handler handler;
    private ValueAnimator progressAnimator;
    /**
     * Last value drawn by the animator, so each new animation starts where the bar is shown.
     */
    private int currentProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sniffer);
        handler = new Handler(Looper.getMainLooper());
        editUrl = findViewById(R.id.edit_url);
        progressBar = findViewById(R.id.progress_bar);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        View btnEnd = findViewById(R.id.end);
        View btnRefresh = findViewById(R.id.btn_refresh);
        View btnDownload = findViewById(R.id.btn_download);
        btnEnd.setOnClickListener(v -> finish());
        btnRefresh.setOnClickListener(v -> {
            if (pagerAdapter == null) return;
            SnifferWebFragment web = pagerAdapter.getWebFragment();
            if (web != null) {
                clearAllResources();
                updateTabCounts();
                web.reload();
            }
        });
        btnDownload.setOnClickListener(v ->
                startActivity(new Intent(this, download_manager.class)));
        editUrl.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the IME Go action or a hardware Enter key-down; either is consumed even when
            // the field is empty and nothing loads.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String url = editUrl.getText().toString().trim();
                if (!url.isEmpty()) loadUrl(url);
                return true;
            }
            return false;
        });
        setupViewPager();
    }
    private void setupViewPager() {
        pagerAdapter = new SnifferPagerAdapter(this);
        // The callback is wired as soon as the adapter exists so page events reach this activity.
        SnifferWebFragment web = pagerAdapter.getWebFragment();
        web.setCallback(this);
        viewPager.setAdapter(pagerAdapter);
        // With four pages and a limit of 4, every page stays alive once created, keeping the media
        // lists of off-screen tabs.
        viewPager.setOffscreenPageLimit(4);
        new TabLayoutMediator(tabLayout, viewPager, (tab, pos) ->
                tab.setText(TAB_NAMES[pos])).attach();
    }
    private void loadUrl(String url) {
        if (!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8)) {
            url = "https://" + url;
            editUrl.setText(url);
        }
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editUrl.getWindowToken(), 0);
        // Lists and labels are cleared before the new load so resources of the old page do not
        // carry over.
        clearAllResources();
        updateTabCounts();
        pagerAdapter.getWebFragment().loadUrl(url);
    }
    private void clearAllResources() {
        pagerAdapter.getImageFragment().clearResources();
        pagerAdapter.getVideoFragment().clearResources();
        pagerAdapter.getAudioFragment().clearResources();
    }
    @Override
    public void onResourceFound(SnifferResource resource) {
        // 0 图片, 1 视频, 2 音频
        switch (resource.getType()) {
            case 0:
                pagerAdapter.getImageFragment().addResource(resource);
                break;
            case 1:
                pagerAdapter.getVideoFragment().addResource(resource);
                break;
            case 2:
                pagerAdapter.getAudioFragment().addResource(resource);
                break;
        }
        updateTabCounts();
    }
    @Override
    public void onPageStarted() {
        progressBar.setVisibility(View.VISIBLE);
        // The bar jumps to 0 without animation so the next page's progress animates up from empty.
        currentProgress = 0;
        progressBar.setProgress(0);
    }
    @Override
    public void onPageFinished(String url) {
        // The bar animates to 100, then after 400 ms it is hidden and the counter reset for the
        // next page.
        animateProgress(100);
        progressBar.postDelayed(() -> {
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }, 400);
    }
    @Override
    public void onProgressChanged(int progress) {
        // Progress can arrive after the bar was hidden by an earlier finish, so it is shown again.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        animateProgress(progress);
    }
    private void updateTabCounts() {
        int img = pagerAdapter.getImageFragment().getResourceCount();
        int vid = pagerAdapter.getVideoFragment().getResourceCount();
        int aud = pagerAdapter.getAudioFragment().getResourceCount();
        // The web tab never shows a count.
        updateTabText(0, TAB_NAMES[0]);
        updateTabText(1, TAB_NAMES[1], img);
        updateTabText(2, TAB_NAMES[2], vid);
        updateTabText(3, TAB_NAMES[3], aud);
    }

    private void updateTabText(int index, String label, int count) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab == null) return;
        if (count > 0) {
            // The count follows the label directly and is capped: 5 gives label+"5", while 999 and
            // 1200 both give label+"999+".
            tab.setText(label + (count >= 999 ? "999+" : String.valueOf(count)));
        } else {
            tab.setText(label);
        }
    }
    private void updateTabText(int index, String label) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.setText(label);
        }
    }

    private void animateProgress(int targetProgress) {
        // A running animation is cancelled so two animators do not write the bar at once;
        // currentProgress keeps the value it reached.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        // Progress never moves back: from 60 with target 40 the end stays 60. Duration is 8 ms per
        // step with a 150 ms floor, so 60 to 100 takes 320 ms and a zero step takes 150 ms.
        int endProgress = Math.max(targetProgress, currentProgress);
        int deltaProgress = endProgress - currentProgress;
        long duration = Math.max(150L, deltaProgress * 8L);
        progressAnimator = ValueAnimator.ofInt(currentProgress, endProgress);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(animator -> {
            int animatedValue = (int) animator.getAnimatedValue();
            progressBar.setProgress(animatedValue);
            currentProgress = animatedValue;
        });
        progressAnimator.start();
    }
    @Override
    public void onBackPressed() {
        // Back closes the screen directly instead of stepping back through the web page's history.
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops update callbacks from writing to the progress bar after the activity is
        // destroyed.
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }
}
