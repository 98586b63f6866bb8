/*
 * Exercises the sdxs novel screens under Robolectric. The home activity main hosts the
 * recent-update, read-rank and category fragments, whose rows lead to category_novel_list,
 * search_activity, detail, chapter_list and reader. Each step taps a real view, takes the Intent
 * that the tapped screen started from its shadow, and builds the next activity from it. Tests then
 * wait on adapter counts, text and toasts filled by background loads. The reading position and
 * SdxsReaderSettings outlive a single reader, and the resume and settings tests rely on that. The
 * static helpers list, count, click and loadMore are shared with VodTest.
 */
package com.jalrator.sdxs;

import static com.jalrator.TestSupport.lastToast;
import static com.jalrator.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.sdxs.category_novel_list;
import com.jalrator.activity.sdxs.chapter_list;
import com.jalrator.activity.sdxs.detail;
import com.jalrator.activity.sdxs.main;
import com.jalrator.activity.sdxs.reader;
import com.jalrator.activity.sdxs.search_activity;
import com.jalrator.fragment.sdxs.category_fragment;
import com.jalrator.fragment.sdxs.new_update_fragment;
import com.jalrator.fragment.sdxs.read_rank_fragment;
import com.jalrator.util.SdxsReaderSettings;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdxsTest {

    @Test
    public void homeTabsAndCategoryPaging() {
        main home = TestSupport.launch(main.class).get();
        // The three fragments are looked up without switching tabs, so all of them must have views
        // after launch; each list must reach 8 rows.
        RecyclerView updates = list(home, new_update_fragment.class);
        RecyclerView rank = list(home, read_rank_fragment.class);
        RecyclerView categories = list(home, category_fragment.class);
        assertTrue(waitUntil(() -> count(updates) == 8 && count(rank) == 8 && count(categories) == 8));

        // The first category puts the id "1" in catename, while the opened screen shows the
        // category's name in its toolbar.
        click(categories, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("1", opened.getStringExtra("catename"));
        category_novel_list novels = Robolectric.buildActivity(category_novel_list.class, opened).setup().get();
        assertEquals("玄幻", ((TextView) novels.findViewById(R.id.tv_toolbar_title)).getText().toString());
        RecyclerView list = novels.findViewById(R.id.itemlist);
        assertTrue(waitUntil(() -> count(list) == 10));
        SmartRefreshLayout smart = novels.findViewById(R.id.smart);
        // Pages hold ten novels, so after the loads for pages 2 and 3 the cumulative counts are 20
        // and 30.
        for (int page = 2; page <= 3; page++) {
            loadMore(smart);
            int expected = page * 10;
            assertTrue(waitUntil(() -> count(list) == expected));
        }
        // Page 4 is empty: the list stays and paging stops.
        loadMore(smart);
        // The empty fourth page must leave the layout back in RefreshState.None with all 30 rows
        // kept.
        assertTrue(waitUntil(() -> smart.getState() == RefreshState.None));
        assertEquals(30, count(list));
    }

    @Test
    public void searchRules() {
        main home = TestSupport.launch(main.class).get();
        home.findViewById(R.id.btn_search).performClick();
        search_activity search = Robolectric.buildActivity(search_activity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText input = search.findViewById(R.id.edit_search);
        RecyclerView list = search.findViewById(R.id.itemlist);

        // An empty field is refused at once with a toast, so nothing is awaited.
        search.findViewById(R.id.btn_search_go).performClick();
        assertEquals("请输入小说名或作者", lastToast());

        input.setText("青云");
        search.findViewById(R.id.btn_search_go).performClick();
        // The success toast starts with the prefix "找到 ". The list is read only after that toast
        // appears, so the results are already bound.
        assertTrue(waitUntil(() -> String.valueOf(lastToast()).startsWith("找到 ")));
        assertTrue(count(list) > 0);

        // No match: the server's message is shown and the earlier results stay.
        int shown = count(list);
        input.setText("无此书名");
        search.findViewById(R.id.btn_search_go).performClick();
        assertTrue(waitUntil(() -> "没有找到与“无此书名”相关的小说".equals(lastToast())));
        assertEquals(shown, count(list));

        // A successful search with no results clears the list.
        input.setText("？？");
        search.findViewById(R.id.btn_search_go).performClick();
        assertTrue(waitUntil(() -> "未找到相关小说".equals(lastToast())));
        assertEquals(0, count(list));
    }

    @Test
    public void detailToReversedChapterListToReader() {
        // The reader is opened from the home card, and its detail button starts detail, whose
        // author line is filled in only after the load.
        reader fromCard = openFromCard();
        fromCard.findViewById(R.id.btn_detail).performClick();
        detail info = Robolectric.buildActivity(detail.class, shadowOf(fromCard).getNextStartedActivity()).setup().get();
        TextView author = info.findViewById(R.id.tv_author);
        assertTrue(waitUntil(() -> author.getText().toString().startsWith("作者: ")));

        info.findViewById(R.id.btn_read).performClick();
        chapter_list chapters = Robolectric.buildActivity(chapter_list.class, shadowOf(info).getNextStartedActivity()).setup().get();
        RecyclerView rows = chapters.findViewById(R.id.chapter_list);
        assertTrue(waitUntil(() -> count(rows) > 0));
        // total is both the newest chapter's number and the progress denominator. Tapping reverse
        // flips the toggle's label.
        int total = count(rows);
        TextView reverse = chapters.findViewById(R.id.tv_reverse);
        reverse.performClick();
        assertEquals("正序", reverse.getText().toString());

        // The first row of the reversed list is the newest chapter.
        click(rows, 0);
        Intent toReader = shadowOf(chapters).getNextStartedActivity();
        // Row 0 of the reversed list passes current_index 0, yet the reader opens chapter total.
        // The progress reads total/total, for example 50/50.
        assertEquals(0, toReader.getIntExtra("current_index", -1));
        reader reading = Robolectric.buildActivity(reader.class, toReader).setup().get();
        TextView progress = reading.findViewById(R.id.tv_chapter_progress);
        TextView content = reading.findViewById(R.id.tv_content);
        assertTrue(waitUntil(() -> content.getText().toString().startsWith("第" + total + "章")));
        assertEquals(total + "/" + total, progress.getText().toString());
        // Next from the newest chapter only raises a toast, while Previous loads chapter total −
        // 1, for example 50 → 49.
        reading.findViewById(R.id.btn_next_chapter).performClick();
        assertEquals("已经是最后一章", lastToast());
        reading.findViewById(R.id.btn_prev_chapter).performClick();
        assertTrue(waitUntil(() -> content.getText().toString().startsWith("第" + (total - 1) + "章")));
    }

    @Test
    public void cardResumesAtSavedChapter() {
        reader first = openFromCard();
        TextView progress = first.findViewById(R.id.tv_chapter_progress);
        TextView content = first.findViewById(R.id.tv_content);
        assertTrue(waitUntil(() -> content.getText().length() > 0));
        // The progress text is "current/total". Example: 3/10 gives target 4, and 10/10 gives
        // target 9, so the target never equals the chapter the reader opened on.
        String[] at = progress.getText().toString().split("/");
        int chapter = Integer.parseInt(at[0]);
        // Move one chapter (forward, or back from the last) so the saved place is one this test chose.
        int target = chapter < Integer.parseInt(at[1]) ? chapter + 1 : chapter - 1;
        first.findViewById(target > chapter ? R.id.btn_next_chapter : R.id.btn_prev_chapter).performClick();
        assertTrue(waitUntil(() -> content.getText().toString().startsWith("第" + target + "章")));
        // The second reader is opened from the same card and must land on target, which shows the
        // place outlived the first reader.
        first.finish();

        reader again = openFromCard();
        TextView againContent = again.findViewById(R.id.tv_content);
        assertTrue(waitUntil(() -> againContent.getText().toString().startsWith("第" + target + "章")));
        assertTrue(((TextView) again.findViewById(R.id.tv_chapter_progress)).getText().toString().startsWith(target + "/"));
    }

    @Test
    public void readerSettingsApplyAndPersist() {
        reader reading = openFromCard();
        reading.findViewById(R.id.btn_settings).performClick();
        // The sheet's root view is reached through one of its seek bars on the most recent dialog.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.sb_font_size).getRootView();
        ((SeekBar) sheet.findViewById(R.id.sb_font_size)).setProgress(10);
        ((SeekBar) sheet.findViewById(R.id.sb_line_spacing)).setProgress(12);
        // Font progress 10 reads as 22sp, an offset of 12, while line spacing maps one to one:
        // progress 12 reads as 12dp.
        assertEquals("22sp", ((TextView) sheet.findViewById(R.id.tv_font_size_value)).getText().toString());
        assertEquals("12dp", ((TextView) sheet.findViewById(R.id.tv_line_spacing_value)).getText().toString());
        LinearLayout swatches = sheet.findViewById(R.id.bg_color_container);
        // The swatch at index 4 is the dark one; the check mark is stripped because a selected
        // swatch's label may carry it.
        assertEquals("深色", ((TextView) swatches.getChildAt(4)).getText().toString().replace("✓", ""));
        swatches.getChildAt(4).performClick();

        // The values are read back from SdxsReaderSettings to prove they were stored and not only
        // displayed.
        SdxsReaderSettings settings = SdxsReaderSettings.getInstance(reading);
        assertEquals(22, settings.getFontSize());
        assertEquals(12, settings.getLineSpacing());
        assertEquals(SdxsReaderSettings.PRESET_BG_COLORS[4], settings.getBgColor());

        // A new reader starts with the stored settings.
        reader next = openFromCard();
        TextView content = next.findViewById(R.id.tv_content);
        // The new reader must apply the stored values. Size is compared in pixels after SP
        // conversion and spacing after DIP conversion, both within 0.01, and the background must
        // be 0xFF1A1A2E.
        float px22 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, next.getResources().getDisplayMetrics());
        assertEquals(px22, content.getTextSize(), 0.01f);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, next.getResources().getDisplayMetrics()),
                content.getLineSpacingExtra(), 0.01f);
        assertEquals(0xFF1A1A2E, ((ColorDrawable) next.findViewById(R.id.reader_scroll).getBackground()).getColor());
    }

    @Test
    public void unknownBookShowsTheServerMessage() {
        // After TestSupport.startMain, book id 999 must produce the server's not-found message as
        // a toast.
        TestSupport.startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), reader.class)
                .putExtra("book_id", "999").putExtra("book_title", "无");
        Robolectric.buildActivity(reader.class, intent).setup();
        assertTrue(waitUntil(() -> "小说不存在".equals(lastToast())));

        // The detail of a book the server does not know never loads, so reading waits.
        ShadowToast.reset();
        Intent toDetail = new Intent(RuntimeEnvironment.getApplication(), detail.class).putExtra("book_id", "999");
        detail info = Robolectric.buildActivity(detail.class, toDetail).setup().get();
        assertTrue(waitUntil(() -> "小说不存在".equals(lastToast())));
        info.findViewById(R.id.btn_read).performClick();
        assertEquals("详情加载中，请稍候", lastToast());
    }

    /** The reader as the first card of the recent-updates tab opens it. */
    private static reader openFromCard() {
        // Each call launches a fresh home and taps its first update card. It asserts that a
        // book_id travels in the Intent before building the reader.
        main home = TestSupport.launch(main.class).get();
        RecyclerView updates = list(home, new_update_fragment.class);
        assertTrue(waitUntil(() -> count(updates) > 0));
        click(updates, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent.getStringExtra("book_id"));
        return Robolectric.buildActivity(reader.class, intent).setup().get();
    }

    /** The user's pull past the end of the list: the footer opens and the load-more listener runs. */
    static void loadMore(SmartRefreshLayout smart) {
        // Idling one second before and after lets the earlier load finish and the listener's fetch
        // be delivered. autoLoadMore returning false fails the test.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(smart.autoLoadMore());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Returns the itemlist of the first attached fragment of that type; requireView throws if the
     * fragment has no view yet.
     */
    static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.requireView().findViewById(R.id.itemlist);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static int count(RecyclerView list) {
        // A list without an adapter counts as zero, so waits can start before the adapter is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps the row at position once it is laid out. */
    static void click(RecyclerView list, int position) {
        // Scrolls first because only rows that are laid out have view holders; a missing holder
        // fails with the row number.
        list.scrollToPosition(position);
        TestSupport.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("row " + position + " not shown");
        holder.itemView.performClick();
    }
}
