/*
 * Lets the user type a 5 to 12 digit account number, checks it, records it in a most-recent-first
 * history of up to ten entries and opens a chat with it through a URL intent. The history lives in
 * memory in historyQqs and is mirrored to SharedPreferences as one comma-joined string. Every
 * change rewrites that string and then rebuilds the history rows from the list. onCreate must
 * fetch prefs before loadHistory runs. Each history row fills the input on a tap and reopens the
 * chat on a long press.
 */
package com.jalrator.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class qqchat extends BaseActivity {
    private static final String PREF_NAME = "qqchat_prefs";
    private static final String KEY_HISTORY = "history_qqs";
    private static final String SEPARATOR = ",";
    /**
     * The cap applies both on save and on load, so a stored string with more than ten entries is
     * trimmed the next time it is read.
     */
    private static final int MAX_HISTORY = 10;

    private TextInputEditText editQq;
    private MaterialButton btnChat;
    private MaterialCardView historyCard;
    private LinearLayout historyList;
    private SharedPreferences prefs;
    private final List<String> historyQqs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.qqchat);

        // Must run before loadHistory and before any click can reach saveHistory, since both use
        // prefs.
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        initViews();
        setListeners();
        loadHistory();
    }

    private void initViews() {
        editQq = findViewById(R.id.edit_qq);
        btnChat = findViewById(R.id.btn_chat);
        historyCard = findViewById(R.id.history_card);
        historyList = findViewById(R.id.history_list);
        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        btnChat.setOnClickListener(v -> {
            String qq = editQq.getText() != null ? editQq.getText().toString().trim() : "";
            if (qq.isEmpty()) {
                Toasty.warning(this, "请输入QQ号", Toast.LENGTH_SHORT, true).show();
                editQq.requestFocus();
                return;
            }
            // This check also keeps commas out of stored entries, so the comma-joined history
            // splits back into the same numbers.
            if (!qq.matches("\\d{5,12}")) {
                Toasty.warning(this, "QQ号格式不正确，应为5~12位数字", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // The number is recorded before the launch, so it stays in history even if no app can
            // open it.
            KeyboardUtils.hideSoftKeyboard(this);
            // 保存到历史记录
            saveHistory(qq);
            // 跳转QQ聊天
            openQqChat(qq);
        });

        // 清空历史记录
        findViewById(R.id.btn_clear_history).setOnClickListener(v -> {
            historyQqs.clear();
            prefs.edit().remove(KEY_HISTORY).apply();
            historyCard.setVisibility(View.GONE);
            historyList.removeAllViews();
            Toasty.success(this, "已清空历史记录", Toast.LENGTH_SHORT, true).show();
        });
    }

    private void openQqChat(String qq) {
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1&src_type=web&web_src=oicqzone.com";
        try {
            // If no installed app handles the URL, startActivity throws and the catch shows an
            // error toast instead of crashing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toasty.error(this, "无法调起QQ，请确认已安装QQ客户端", Toast.LENGTH_LONG, true).show();
        }
    }

    private void saveHistory(String qq) {
        // 去重 + 置顶
        historyQqs.remove(qq);
        // Removing first and then inserting at index 0 moves a repeat to the top instead of
        // duplicating it: saving b into [a, b, c] gives [b, a, c].
        historyQqs.add(0, qq);
        // 限制最大历史记录数
        while (historyQqs.size() > MAX_HISTORY) {
            // Drops the oldest entries from the end. With ten stored, saving a new number makes
            // eleven and the last one is removed.
            historyQqs.remove(historyQqs.size() - 1);
        }
        String data = String.join(SEPARATOR, historyQqs);
        prefs.edit().putString(KEY_HISTORY, data).apply();
        refreshHistoryView();
    }

    private void loadHistory() {
        String data = prefs.getString(KEY_HISTORY, "");
        // Skipping the empty default avoids split producing a single empty entry.
        if (!data.isEmpty()) {
            String[] parts = data.split(SEPARATOR);
            // 去重并保持顺序
            LinkedHashSet<String> unique = new LinkedHashSet<>(Arrays.asList(parts));
            historyQqs.clear();
            // LinkedHashSet keeps the first occurrence of each number in stored order, so "a,b,a"
            // loads as [a, b].
            historyQqs.addAll(unique);
            // 限制最大10条
            while (historyQqs.size() > MAX_HISTORY) {
                historyQqs.remove(historyQqs.size() - 1);
            }
        }
        refreshHistoryView();
    }

    private void refreshHistoryView() {
        // Rows are rebuilt from scratch on every call, so the view follows historyQqs. The card is
        // hidden when the list is empty.
        historyList.removeAllViews();
        if (historyQqs.isEmpty()) {
            historyCard.setVisibility(View.GONE);
            return;
        }
        historyCard.setVisibility(View.VISIBLE);
        for (String qq : historyQqs) {
            TextView item = createHistoryItem(qq);
            historyList.addView(item);
        }
    }

    private TextView createHistoryItem(String qq) {
        TextView tv = new TextView(this);
        tv.setText(qq);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));
        // 点击填入输入框
        tv.setOnClickListener(v -> {
            editQq.setText(qq);
            // Puts the cursor after the inserted digits.
            editQq.setSelection(qq.length());
        });
        // 长按直接跳转
        tv.setOnLongClickListener(v -> {
            // Opens the chat directly, without the format check or a history update. Returning
            // true marks the long press as handled, so the tap listener does not also fire.
            openQqChat(qq);
            return true;
        });
        return tv;
    }

    private int dpToPx(int dp) {
        // Converts dp to pixels for the current density and truncates the result. At density 2.75,
        // 4 dp gives 11 px and 8 dp gives 22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
