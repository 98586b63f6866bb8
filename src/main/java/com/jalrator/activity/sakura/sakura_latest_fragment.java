/*
 * Shows the site's home page as a three-column anime grid with pull-to-refresh and no paging. Each
 * load fetches the home page through the shared SakuraAnime instance, parses it with
 * parseAnimeList and replaces the contents of dataList, which the adapter reads from directly.
 */
package com.jalrator.activity.sakura;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.adapter.sakura.sakura_anime_adapter;
import com.jalrator.list.list_sakura_anime;
import com.jalrator.util.SakuraAnime;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class sakura_latest_fragment extends Fragment {

    private RecyclerView recyclerView;
    private sakura_anime_adapter adapter;
    /**
     * Shared with the adapter, so it is refilled in place rather than reassigned.
     */
    private final List<list_sakura_anime> dataList = new ArrayList<>();
    private SmartRefreshLayout smartRefreshLayout;
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sakura_latest_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.itemlist);
        smartRefreshLayout = view.findViewById(R.id.smart);
        emptyView = view.findViewById(R.id.empty_view);

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        adapter = new sakura_anime_adapter(dataList, requireContext());
        recyclerView.setAdapter(adapter);

        // A refresh repeats exactly the request of the first load.
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> loadData());
        loadData();
    }

    /**
     * Both callbacks return early once the fragment is detached, because requireActivity would
     * throw, and post their view updates to the UI thread.
     */
    private void loadData() {
        SakuraAnime.getInstance().fetchUrl("https://yhhu.cc/", new SakuraAnime.OnResultListener<String>() {
            @Override
            public void onSuccess(String html) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    List<list_sakura_anime> result = SakuraAnime.getInstance().parseAnimeList(html);
                    dataList.clear();
                    dataList.addAll(result);
                    adapter.notifyDataSetChanged();
                    // An empty result, such as a page where parseAnimeList finds nothing, hides
                    // the grid behind the empty view.
                    if (dataList.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    Toasty.error(requireContext(), "加载失败: " + message, Toast.LENGTH_SHORT, true).show();
                    // A failure keeps any items already shown and reveals the empty view only when
                    // there were none; the grid's visibility is left as it was.
                    if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                });
            }
        });
    }
}
