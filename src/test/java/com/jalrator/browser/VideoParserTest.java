/*
 * Drives the video-parsing flow across three activities under Robolectric: a platform button on
 * the parser screen starts the browser, and the browser's parse button starts the player. At each
 * hop a view is clicked and the next started intent is read from the shadow activity. The test
 * checks that intent's target class, then builds the next activity from that same intent, so the
 * extras arrive exactly as the app set them. The helpers must run in order, because parse needs a
 * browser built by openSite.
 */
package com.jalrator.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.main;
import com.jalrator.activity.video_parser;
import com.jalrator.activity.video_player;
import com.jalrator.activity.web_browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoParserTest {

    /** video_parser → platform button → web_browser showing that site. */
    private static web_browser openSite(int platformButton) {
        video_parser parser = TestSupport.launch(video_parser.class).get();
        // Waits for the static main.JXAPI to be non-null and non-empty before any platform button
        // is clicked. The wait's boolean result is not asserted here, so a timeout only shows up
        // at a later assertion.
        TestSupport.waitUntil(() -> main.JXAPI != null && !main.JXAPI.isEmpty());
        parser.findViewById(platformButton).performClick();
        Intent toBrowser = shadowOf(parser).getNextStartedActivity();
        assertEquals(web_browser.class.getName(), toBrowser.getComponent().getClassName());
        return Robolectric.buildActivity(web_browser.class, toBrowser).setup().get();
    }

    /** "解析播放" on the page shown → video_player. */
    private static video_player parse(web_browser browser) {
        // The browser hands its current page on as the player's video_url extra, so whatever URL
        // the WebView last loaded decides what gets parsed.
        browser.findViewById(R.id.btn_parse).performClick();
        Intent toPlayer = shadowOf(browser).getNextStartedActivity();
        assertEquals(video_player.class.getName(), toPlayer.getComponent().getClassName());
        return Robolectric.buildActivity(video_player.class, toPlayer).setup().get();
    }

    @Test
    public void platformPageParsesAndPlays() {
        web_browser browser = openSite(R.id.btn_bilibili);
        assertEquals("https://www.bilibili.com", browser.getIntent().getStringExtra("url"));
        assertEquals("哔哩哔哩", browser.getIntent().getStringExtra("title"));
        WebView web = browser.findViewById(R.id.web_view);
        assertEquals("https://www.bilibili.com", shadowOf(web).getLastLoadedUrl());

        // Loading on the shadow WebView only updates its last loaded URL. That is enough for the
        // parse button, which the next assertion checks through video_url.
        web.loadUrl("https://www.bilibili.com/video/BV1demo"); // the user follows a link to a video page
        video_player player = parse(browser);
        assertEquals("https://www.bilibili.com/video/BV1demo", player.getIntent().getStringExtra("video_url"));
        VideoView video = player.findViewById(R.id.video_view);
        ShadowVideoView sv = shadowOf(video);
        // The video URI is set after the parse request answers, off the click's call stack, so the
        // test polls until the shadow VideoView holds one before matching its pattern.
        assertTrue(TestSupport.waitUntil(() -> sv.getVideoURIString() != null));
        assertTrue(sv.getVideoURIString(), sv.getVideoURIString().matches("https://files\\.example/media/jx-\\w+\\.mp4"));

        // The shadow VideoView never prepares media on its own, so calling its listener directly
        // runs the player's prepared handling. The test expects that handling to hide the loading
        // layer and show the controller.
        sv.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.controller_layout).getVisibility());
    }

    @Test
    public void parseFailureShowsTheMessageAndRetries() {
        // The site's home page is no video page: the parse API answers a code and message.
        video_player player = parse(openSite(R.id.btn_tencent));
        TextView msg = player.findViewById(R.id.tv_error_msg);
        assertTrue(TestSupport.waitUntil(() -> player.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE));
        assertEquals("未找到视频，请打开具体的视频页面", msg.getText().toString());

        // Clearing the message first lets the wait below see a fresh answer from the retry, rather
        // than the earlier text still on screen.
        msg.setText("");
        player.findViewById(R.id.btn_retry).performClick();
        // Loading must show right after the click, before the retried request has answered.
        assertEquals(View.VISIBLE, player.findViewById(R.id.loading_layout).getVisibility());
        assertTrue(TestSupport.waitUntil(() -> msg.getText().length() > 0));
        assertEquals("未找到视频，请打开具体的视频页面", msg.getText().toString());
    }
}
