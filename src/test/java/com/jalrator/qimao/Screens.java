package com.jalrator.qimao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the qimao and sakura tests do on their screens: pick a tab, read a card, pull up, follow a tap. */
final class Screens {
    private Screens() {
    }

    /** Selects tab of the ViewPager2 pagerId and returns that page's view. */
    static View tab(Activity a, int pagerId, int tab) {
        ViewPager2 pager = a.findViewById(pagerId);
        pager.setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(tab).itemView;
    }

    /** The card at pos, scrolled into view. */
    static View card(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The text of view id in the card at pos. */
    static String text(RecyclerView list, int pos, int id) {
        return ((TextView) card(list, pos).findViewById(id)).getText().toString();
    }

    /** What the pull-up gesture delivers (the layouts have no footer view to drag), then waits for expected cards. */
    static boolean loadMore(SmartRefreshLayout smart, RecyclerView list, int expected) throws Exception {
        Field f = SmartRefreshLayout.class.getDeclaredField("mLoadMoreListener");
        f.setAccessible(true);
        ((OnLoadMoreListener) f.get(smart)).onLoadMore(smart);
        return TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == expected);
    }

    /** Taps the search button of a list screen and returns the search screen it opens. */
    static <T extends Activity> T openSearch(Activity from, Class<T> cls) {
        from.findViewById(R.id.btn_search).performClick();
        return follow(from, cls).get();
    }

    /** Types keyword into the search box of screen s and presses the keyboard's search key. */
    static void search(Activity s, String keyword) {
        TextView edit = s.findViewById(R.id.edit_search);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Starts the activity of class cls that from just started, with its Intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }
}
