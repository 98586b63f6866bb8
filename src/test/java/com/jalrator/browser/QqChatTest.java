/*
 * Tests the QQ chat launcher screen. A typed number is checked, trimmed, opened as a mqqwpa chat
 * intent, and stored in a history shown on screen. The same history is kept in the qqchat_prefs
 * shared preferences under history_qqs as a comma-separated list, newest first. The chat helper
 * types and taps, then idles the main looper so toasts and history updates are visible to the
 * asserts. The second test covers rejected input, the ten-entry cap, moving a repeated number to
 * the front, reloading after the screen is recreated, and clearing.
 */
package com.jalrator.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.qqchat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QqChatTest {

    private static void chat(qqchat a, String qq) {
        ((EditText) a.findViewById(R.id.edit_qq)).setText(qq);
        a.findViewById(R.id.btn_chat).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void validNumberIsSavedAndOpensTheChat() {
        ActivityController<qqchat> c = TestSupport.launch(qqchat.class);
        qqchat a = c.get();

        // The spaces around the number must be trimmed: the URL, the history row and the stored
        // value all hold 12345678 alone.
        chat(a, " 12345678 ");

        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345678&version=1&src_type=web&web_src=oicqzone.com",
                sent.getDataString());
        LinearLayout history = a.findViewById(R.id.history_list);
        assertEquals(View.VISIBLE, a.findViewById(R.id.history_card).getVisibility());
        assertEquals("12345678", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals("12345678", RuntimeEnvironment.getApplication()
                .getSharedPreferences("qqchat_prefs", Context.MODE_PRIVATE).getString("history_qqs", ""));
    }

    @Test
    public void historyRulesAndInputErrors() {
        ActivityController<qqchat> c = TestSupport.launch(qqchat.class);
        qqchat a = c.get();

        chat(a, "");
        // Empty input and input containing a letter each show their own toast and start no
        // activity.
        assertEquals("请输入QQ号", TestSupport.lastToast());
        chat(a, "1234a");
        assertEquals("QQ号格式不正确，应为5~12位数字", TestSupport.lastToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // Adds 100010 through 100021, twelve numbers. With a cap of ten, the two oldest, 100010
        // and 100011, fall out, leaving 100021 down to 100012.
        for (int i = 0; i < 12; i++) chat(a, "1000" + (10 + i));
        chat(a, "100013"); // a repeat moves to the top
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("qqchat_prefs", Context.MODE_PRIVATE).getString("history_qqs", "");
        // 100013 is taken from its place and put first instead of being added twice, so the list
        // stays at ten and 100012 is still last.
        assertEquals("100013,100021,100020,100019,100018,100017,100016,100015,100014,100012", stored);
        assertEquals(10, ((LinearLayout) a.findViewById(R.id.history_list)).getChildCount());

        // history survives a restart of the screen
        Intent start = a.getIntent();
        c.pause().stop().destroy();
        qqchat again = Robolectric.buildActivity(qqchat.class, start).setup().get();
        LinearLayout history = again.findViewById(R.id.history_list);
        assertEquals("100013", ((TextView) history.getChildAt(0)).getText().toString());

        again.findViewById(R.id.btn_clear_history).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已清空历史记录", TestSupport.lastToast());
        // Clearing hides the history card and also empties the stored string.
        assertEquals(View.GONE, again.findViewById(R.id.history_card).getVisibility());
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("qqchat_prefs", Context.MODE_PRIVATE).getString("history_qqs", "").isEmpty());
    }
}
