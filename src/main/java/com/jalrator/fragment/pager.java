/*
 * Loads a gallery category page by page into a two-column grid. Every request goes through
 * loadPage on an OkHttp thread; results come back through the main-thread handler to showPage, the
 * only method that changes the rows, the page counter and the refresh layout's state. Refresh
 * requests page 1 and load-more requests page + 1.
 */
package com.jalrator.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.adapter.xrxz.itemadapter;
import com.jalrator.list.xrxz.list_item;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery grid of one category, two columns. Pull to refresh loads page 1 again, load-more appends
 * the next page; an empty page ends paging.
 */
public class pager extends Fragment {
    /**
     * Argument key under which newInstance stores the category id.
     */
    private static final String SORT = "sort";
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper so results reach the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SmartRefreshLayout smart;
    private itemadapter adapter;
    /**
     * Number of the last page actually shown; it only moves forward in showPage.
     */
    private int page = 1;

    public pager() {
    }

    /**
     * The id goes into the arguments bundle, which the platform restores when it recreates the
     * fragment.
     */
    public static pager newInstance(String sortId) {
        pager fragment = new pager();
        Bundle args = new Bundle();
        args.putString(SORT, sortId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xrxz_fragment_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView itemlist = view.findViewById(R.id.itemlist);
        smart = view.findViewById(R.id.smart);
        adapter = new itemadapter(requireContext(), new ArrayList<>());
        itemlist.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        itemlist.setAdapter(adapter);
        smart.setOnRefreshListener(refreshLayout -> loadPage(1));
        smart.setOnLoadMoreListener(refreshLayout -> loadPage(page + 1));
        // The first load starts at page 1 without a pull gesture.
        loadPage(1);
    }

    private void loadPage(int want) {
        // HttpUrl encodes each parameter, e.g. sort "3" and want 2 give ?type=list&sort=3&page=2.
        HttpUrl url = HttpUrl.get("https://photos.example/api/index.php").newBuilder()
                .addQueryParameter("type", "list")
                .addQueryParameter("sort", requireArguments().getString(SORT))
                .addQueryParameter("page", String.valueOf(want))
                .build();
        client.newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure is reported as an unsuccessful, empty page.
                handler.post(() -> showPage(want, false, new ArrayList<>()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                List<list_item> items = new ArrayList<>();
                // A non-2xx status marks the page failed, but the body is still parsed.
                boolean ok = response.isSuccessful();
                try {
                    JSONArray list = new JSONObject(response.body().string()).optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        // Each element is read back from its JSON text; one bad element throws and
                        // fails the whole page.
                        JSONObject o = new JSONObject(list.optString(i));
                        items.add(new list_item(o.optString("imageurl"), o.optString("gid"),
                                o.optString("title"), o.optString("views")));
                    }
                } catch (JSONException e) {
                    ok = false;
                }
                // A final copy is needed because the lambda cannot capture the reassigned ok.
                boolean success = ok;
                handler.post(() -> showPage(want, success, items));
            }
        });
    }

    /** On the UI thread: page 1 replaces the rows, a later page appends; a failure toasts. */
    private void showPage(int want, boolean success, List<list_item> items) {
        // The response can arrive after the fragment is detached, when requireContext would throw.
        if (!isAdded()) {
            return;
        }
        if (!success) {
            Toasty.error(requireContext(), "图集加载失败！请下拉重试", Toast.LENGTH_SHORT, true).show();
        } else if (!items.isEmpty() || want == 1) {
            page = want;
            if (want == 1) {
                adapter.getItemList().clear();
            }
            adapter.getItemList().addAll(items);
            adapter.notifyDataSetChanged();
        }
        // Closes whichever spinner matches the request, passing whether it succeeded.
        if (want == 1) {
            smart.finishRefresh(success);
        } else {
            smart.finishLoadMore(success);
        }
        // An empty page is the end: no more load-more until the next refresh finds rows again.
        smart.setEnableLoadMore(!(success && items.isEmpty()));
    }
}
