/*
 * Shows a system overlay window holding a browser, opening the URL from the "url" extra or a fixed
 * default page. onCreate checks the overlay permission and either asks the user to grant it or
 * builds the window through EasyFloat under one tag. Once the window reports it was created,
 * initializeFloatingBrowser loads the page and wires dragging, navigation and close buttons. A
 * static flag follows the window's show, hide and dismiss callbacks so other code can ask whether
 * it is visible.
 */
package com.jalrator.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;

import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.jalrator.R;
import com.jalrator.util.browsers.FloatDragHelper;
import com.jalrator.util.browsers.xfcbrowser;

public class floating_browser extends BaseActivity {

    /**
     * The one tag used for every EasyFloat lookup and dismissal in this class.
     */
    private static final String FLOATING_BROWSER_TAG = "floating_browser";
    /**
     * Static so isFloatingBrowserActive can be read without an instance; written only from the
     * EasyFloat callbacks.
     */
    private static boolean isFloatingBrowserVisible = false;
    
    private String targetUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_floating_browser);


        targetUrl = getIntent().getStringExtra("url");
        // A null or empty extra falls back to the default page.
        if (targetUrl == null || targetUrl.isEmpty()) {
            targetUrl = "https://www.baidu.com";
        }
        
        startFloatingBrowser();
    }
    
    private void startFloatingBrowser() {

        // Checked only once from onCreate, so after granting the permission in settings the window
        // appears on a later start of this activity.
        if (!PermissionUtils.checkPermission(this)) {
            showPermissionDialog();
        } else {

            showFloatingBrowser();
        }
    }

    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("需要悬浮窗权限")
                .setMessage("悬浮窗浏览器需要悬浮窗权限才能正常工作，请在设置中开启权限。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    try {
                        // Opens the overlay-permission screen for this package; if starting it
                        // throws, falls back to the general app details screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {

                })
                .setCancelable(false)
                .show();
    }

    private void showFloatingBrowser() {
        // Prevents a second window while one with this tag is already showing.
        if (EasyFloat.isShow(FLOATING_BROWSER_TAG)) {
            return;
        }

        // ALL_TIME keeps the window shown while the app is in the background as well as the
        // foreground.
        EasyFloat.with(this)
                .setLayout(R.layout.float_window_browser)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setDragEnable(false) // 禁用 EasyFloat 的默认拖动，使用自定义TouchListener
                .setTag(FLOATING_BROWSER_TAG)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean isCreated, String msg, View view) {
                        // Setup runs only on successful creation with a view; otherwise no page is
                        // loaded and no buttons are wired.
                        if (isCreated && view != null) {
                            initializeFloatingBrowser(view);
                        }
                    }

                    @Override
                    public void show(View view) {
                        isFloatingBrowserVisible = true;
                    }

                    @Override
                    public void hide(View view) {
                        isFloatingBrowserVisible = false;
                    }

                    @Override
                    public void dismiss() {
                        isFloatingBrowserVisible = false;
                    }

                    @Override
                    public void touchEvent(View view, MotionEvent motionEvent) {

                    }

                    @Override
                    public void drag(View view, MotionEvent motionEvent) {

                    }

                    @Override
                    public void dragEnd(View view) {

                    }
                })
                .show();
    }

    private void initializeFloatingBrowser(View skinvew) {
        WebView webView = skinvew.findViewById(R.id.xfcwebview);

        // 设置拖拽
        View dragView = skinvew.findViewById(R.id.drag);
        // Dragging is limited to the drag handle, since EasyFloat's own dragging is turned off
        // above.
        dragView.setOnTouchListener(new FloatDragHelper(FLOATING_BROWSER_TAG, this).getDragTouchListener());

        xfcbrowser xfcBrowser = new xfcbrowser(webView, this);
        xfcBrowser.loadUrl(targetUrl);

        setupNavigationButtons(skinvew, webView);
        setupCloseButton(skinvew);
    }

    private void setupNavigationButtons(View floatbackgroud, WebView webView) {
        floatbackgroud.findViewById(R.id.xfc_syy).setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });

        floatbackgroud.findViewById(R.id.xfc_xyy).setOnClickListener(v -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });

        floatbackgroud.findViewById(R.id.xfc_ref).setOnClickListener(v -> {
            webView.reload();
        });

        floatbackgroud.findViewById(R.id.xfc_home).setOnClickListener(v -> {
            // Always loads the fixed default page, not the URL the window was opened with.
            webView.loadUrl("https://www.baidu.com");
        });

        floatbackgroud.findViewById(R.id.xfc_end).setOnClickListener(v -> {
            hideFloatingBrowser();
        });
    }
    
    private void setupCloseButton(View floatbackgroud) {
        floatbackgroud.findViewById(R.id.closexfc).setOnClickListener(v -> {
            // Dismisses without checking isShow, unlike hideFloatingBrowser; both end in the
            // dismiss callback clearing the visibility flag.
            EasyFloat.dismiss(FLOATING_BROWSER_TAG);
        });
    }

    private void hideFloatingBrowser() {
        if (EasyFloat.isShow(FLOATING_BROWSER_TAG)) {
            EasyFloat.dismiss(FLOATING_BROWSER_TAG);
        }
    }
    
    public static boolean isFloatingBrowserActive() {
        return isFloatingBrowserVisible;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing this activity also removes the window, so despite ALL_TIME it does not outlive
        // the activity.
        if (EasyFloat.isShow(FLOATING_BROWSER_TAG)) {
            EasyFloat.dismiss(FLOATING_BROWSER_TAG);
        }
    }

}
