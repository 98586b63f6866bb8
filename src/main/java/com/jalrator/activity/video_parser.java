/*
 * Shows a back button and six site buttons; each site button opens a fixed URL in the app's
 * web_browser activity, passing the URL and a title as intent extras. getUrlTitle derives the
 * title from the URL by substring matching, so a site added in setListeners also needs a matching
 * branch there to get its own title.
 */
package com.jalrator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;

public class video_parser extends BaseActivity {

    // 返回按钮
    private ImageView ivBack;

    // 六大视频平台按钮
    private MaterialButton btnTencent;     // 腾讯视频
    private MaterialButton btnIqiyi;       // 爱奇艺
    private MaterialButton btnYouku;       // 优酷
    private MaterialButton btnRenren;      // 人人影视
    private MaterialButton btnMango;       // 芒果TV
    private MaterialButton btnBilibili;    // B站

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_parser);

        initViews();
        setListeners();
    }

    private void initViews() {
        // 返回按钮
        ivBack = findViewById(R.id.end);

        // 六大平台按钮
        btnTencent = findViewById(R.id.btn_tencent);    // 腾讯视频
        btnIqiyi = findViewById(R.id.btn_iqiyi);        // 爱奇艺
        btnYouku = findViewById(R.id.btn_youku);        // 优酷
        btnRenren = findViewById(R.id.btn_renren);      // 人人影视
        btnMango = findViewById(R.id.btn_mango);        // 芒果TV
        btnBilibili = findViewById(R.id.btn_bilibili);  // B站
    }

    /**
     * Each lambda passes a literal URL to openWebPage; a URL with no matching branch in
     * getUrlTitle still opens but gets the generic title.
     */
    private void setListeners() {
        // 返回按钮：退出当前页面
        ivBack.setOnClickListener(v -> finish());

        // 腾讯视频
        btnTencent.setOnClickListener(v -> openWebPage("https://v.qq.com"));

        // 爱奇艺
        btnIqiyi.setOnClickListener(v -> openWebPage("https://www.iqiyi.com"));

        // 优酷
        btnYouku.setOnClickListener(v -> openWebPage("https://www.youku.com"));

        // 人人影视
        btnRenren.setOnClickListener(v -> openWebPage("https://www.zmz2019.com"));

        // 芒果TV
        btnMango.setOnClickListener(v -> openWebPage("https://www.mgtv.com"));

        // B站
        btnBilibili.setOnClickListener(v -> openWebPage("https://www.bilibili.com"));
    }

    /**
     * 打开网页（内置浏览器）
     *
     * @param url 网页地址
     */
    private void openWebPage(String url) {
        // The target activity receives the address and title as extras under the keys "url" and
        // "title".
        Intent intent = new Intent(video_parser.this, web_browser.class);
        intent.putExtra("url", url);

        // 目标页标题：根据 URL 动态获取
        String title = getUrlTitle(url);
        intent.putExtra("title", title);

        startActivity(intent);
    }

    /**
     * 根据 URL 获取页面标题
     *
     * @param url 网页地址
     * @return 标题文字
     */
    private String getUrlTitle(String url) {
        // Checks run in order using contains, so the first domain found anywhere in the string
        // wins; e.g. the fourth button's URL fails the first three checks and matches the fourth.
        if (url.contains("qq.com")) {
            return "腾讯视频";
        } else if (url.contains("iqiyi.com")) {
            return "爱奇艺";
        } else if (url.contains("youku.com")) {
            return "优酷";
        } else if (url.contains("zmz2019.com")) {
            return "人人影视";
        } else if (url.contains("mgtv.com")) {
            return "芒果TV";
        } else if (url.contains("bilibili.com")) {
            return "哔哩哔哩";
        }
        // Any URL containing none of the six domains gets the generic browsing title.
        return "网页浏览";
    }

}
