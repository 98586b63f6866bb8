/*
 * Shows one tab of recommended dramas for the tag passed to newInstance, fetched page by page from
 * QimaoShortDrama into a two-column grid. Pull-to-refresh resets currentPage to 1 and replaces the
 * list, while load-more moves to the next page and appends to it. loadData sends the request and
 * posts the result to the UI thread, where parseResult turns the JSON into items. Each failure
 * path of a load-more steps currentPage back, so the same page is requested again next time.
 */
package com.jalrator.activity.qimao;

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

import com.jalrator.R;
import com.jalrator.adapter.qimao.drama_adapter;
import com.jalrator.list.list_qimao_drama;
import com.jalrator.util.QimaoShortDrama;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class list_fragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private com.scwang.smart.refresh.layout.SmartRefreshLayout smartRefreshLayout;
    private drama_adapter adapter;
    /**
     * The adapter holds this same list, which is changed in place.
     */
    private List<list_qimao_drama> dataList = new ArrayList<>();

    /**
     * Tag read from the arguments; it is "" when the key is missing, and it stays null when no
     * arguments were set.
     */
    private String tagId;
    /**
     * One-based number of the page most recently requested.
     */
    private int currentPage = 1;

    private static final String ARG_TAG_ID = "tag_id";

    /**
     * The tag travels in the arguments bundle, so a recreated fragment gets it back in onCreate.
     */
    public static list_fragment newInstance(String tagId) {
        list_fragment fragment = new list_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAG_ID, tagId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tagId = getArguments().getString(ARG_TAG_ID, "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qimao_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.itemlist);
        smartRefreshLayout = view.findViewById(R.id.smart);
        emptyView = view.findViewById(R.id.empty_view);

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        adapter = new drama_adapter(dataList, requireContext());
        recyclerView.setAdapter(adapter);

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            // A refresh always starts again from page 1 and replaces the list.
            currentPage = 1;
            loadData(false);
        });

        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // The page number moves forward before the request is sent; the failure paths below
            // move it back.
            currentPage++;
            loadData(true);
        });

        loadData(false);
    }

    /**
     * 加载数据
     */
    private void loadData(boolean loadMore) {
        QimaoShortDrama.getInstance().recommendDrama(tagId, String.valueOf(currentPage), new QimaoShortDrama.OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (!isAdded()) return;
                // isAdded is checked both before posting and inside the posted task, because the
                // fragment can detach between the two checks.
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    // Both indicators are finished whichever gesture started the load, so neither
                    // one keeps spinning.
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    parseResult(result, loadMore);
                });
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    // A failed page 3, for example, moves currentPage back to 2, so the next
                    // load-more requests page 3 again.
                    if (loadMore) currentPage--;
                    Toasty.error(requireContext(), "加载失败: " + error, Toast.LENGTH_SHORT, true).show();
                    // On a failed first load, the empty message appears only when nothing is shown
                    // yet; items already loaded stay on screen.
                    if (!loadMore && dataList.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * 解析列表数据
     */
    private void parseResult(String result, boolean loadMore) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                // With no data object, a first load shows the empty message, and a load-more only
                // steps the page back.
                if (!loadMore) emptyView.setVisibility(View.VISIBLE); else currentPage--;
                return;
            }

            // The item array is read from "playlet_list", with "list" as the fallback.
            JSONArray array = data.optJSONArray("playlet_list");
            if (array == null) {
                array = data.optJSONArray("list");
            }

            if (array == null) {
                if (!loadMore) emptyView.setVisibility(View.VISIBLE); else currentPage--;
                return;
            }

            List<list_qimao_drama> newItems = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // The id falls back from playlet_id to id, and the subtitle falls back from
                // sub_title to intro; missing fields become "".
                String playletId = obj.optString("playlet_id", obj.optString("id", ""));
                String title = obj.optString("title", "");
                String cover = obj.optString("image_link", "");
                String subTitle = obj.optString("sub_title", obj.optString("intro", ""));
                String desc = obj.optString("intro", "");
                String episode = obj.optString("total_num", "");

                // Keeps only the first 20 chars; for example, a 35-char intro keeps chars 0 to 19.
                if (subTitle.length() > 20) subTitle = subTitle.substring(0, 20);

                list_qimao_drama item = new list_qimao_drama(playletId, title, cover, subTitle, desc, episode);
                item.setPlayNum(obj.optString("play_num", ""));
                item.setHotValue(obj.optString("hot_value", ""));
                item.setLabelName(obj.optString("label_name", ""));
                newItems.add(item);
            }

            // A load-more appends the new page, and a first load or refresh replaces the whole
            // list.
            if (loadMore) {
                dataList.addAll(newItems);
            } else {
                dataList.clear();
                dataList.addAll(newItems);
            }
            adapter.notifyDataSetChanged();

            if (dataList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            // A page with zero items turns load-more off, and any non-empty page turns it back on.
            smartRefreshLayout.setNoMoreData(newItems.isEmpty());

        } catch (Exception e) {
            // A parse error is reported and handled like an empty response: a first load shows the
            // empty message, and a load-more steps the page back.
            Toasty.error(requireContext(), "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
            if (!loadMore) emptyView.setVisibility(View.VISIBLE); else currentPage--;
        }
    }
}
