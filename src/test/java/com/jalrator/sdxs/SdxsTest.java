package com.jalrator.sdxs;

import static com.jalrator.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.sdxs.category_novel_list;
import com.jalrator.activity.sdxs.main;
import com.jalrator.fragment.sdxs.category_fragment;
import com.jalrator.fragment.sdxs.new_update_fragment;
import com.jalrator.fragment.sdxs.read_rank_fragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdxsTest {

    @Test
    public void homeTabsAndCategoryPaging() {
        main home = TestSupport.launch(main.class).get();
        RecyclerView updates = list(home, new_update_fragment.class);
        RecyclerView rank = list(home, read_rank_fragment.class);
        RecyclerView categories = list(home, category_fragment.class);
        assertTrue(waitUntil(() -> count(updates) == 8 && count(rank) == 8 && count(categories) == 8));

        click(categories, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("1", opened.getStringExtra("catename"));
        category_novel_list novels = Robolectric.buildActivity(category_novel_list.class, opened).setup().get();
        RecyclerView list = novels.findViewById(R.id.itemlist);
        assertTrue(waitUntil(() -> count(list) == 10));
        SmartRefreshLayout smart = novels.findViewById(R.id.smart);
        loadMore(smart);
        assertTrue(waitUntil(() -> count(list) == 20));
    }

    /** The user's pull past the end of the list: the footer opens and the load-more listener runs. */
    static void loadMore(SmartRefreshLayout smart) {
        assertTrue(smart.autoLoadMore());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.requireView().findViewById(R.id.itemlist);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static void click(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollToPosition(position);
        TestSupport.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("row " + position + " not shown");
        holder.itemView.performClick();
    }
}
