/*
 * Shows one category of the site as a three-column grid with year and sort chip filters,
 * pull-to-refresh and paged load-more. The first load and every refresh fetch the category's first
 * page without a query, parse both the filter options and the list from that HTML, and rebuild the
 * chips. Chip clicks and load-more go through loadDataByFilter, which adds the page number and the
 * selected filters to the request. Every callback returns early once the fragment is detached and
 * does its view work on the UI thread. dataList is shared with the adapter and changed in place.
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

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.adapter.sakura.sakura_anime_adapter;
import com.jalrator.list.list_sakura_anime;
import com.jalrator.util.SakuraAnime;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class sakura_category_fragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the category and onCreate reads it back.
     */
    private static final String ARG_CATEGORY = "category";

    /**
     * Category segment of the request path; "2" when no argument was given.
     */
    private String category = "2";
    private RecyclerView recyclerView;
    private sakura_anime_adapter adapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place, never reassigned,
     * and each change is followed by notifyDataSetChanged.
     */
    private final List<list_sakura_anime> dataList = new ArrayList<>();
    private SmartRefreshLayout smartRefreshLayout;
    private TextView emptyView;
    private ChipGroup yearChipGroup, sortChipGroup;
    private FloatingActionButton fabTop;

    /**
     * 1-based page number; raised before a load-more request and lowered again if that request
     * fails.
     */
    private int currentPage = 1;

    /**
     * Chip labels parsed from the first page; empty until loadFiltersAndData succeeds.
     */
    private final List<String> yearOptions = new ArrayList<>();
    private final List<String> sortOptions = new ArrayList<>();
    /**
     * "全部" is sent as an empty year parameter rather than as text, while selectedSort is sent as
     * it stands.
     */
    private String selectedYear = "全部";
    private String selectedSort = "更新";

    /**
     * Passes the category through the arguments Bundle, so it comes back when the system recreates
     * the fragment.
     */
    public static sakura_category_fragment newInstance(String category) {
        sakura_category_fragment fragment = new sakura_category_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getString(ARG_CATEGORY, "2");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sakura_category_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.itemlist);
        smartRefreshLayout = view.findViewById(R.id.smart);
        emptyView = view.findViewById(R.id.empty_view);
        yearChipGroup = view.findViewById(R.id.chip_group_year);
        sortChipGroup = view.findViewById(R.id.chip_group_sort);
        fabTop = view.findViewById(R.id.fab_top);

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        adapter = new sakura_anime_adapter(dataList, requireContext());
        recyclerView.setAdapter(adapter);

        // Resetting to page 1 before loadData sends the refresh through loadFiltersAndData, so the
        // chips are rebuilt as well. They come back unselected, and so do the filters.
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            currentPage = 1;
            selectedYear = "全部";
            selectedSort = "更新";
            loadData(false);
        });
        // The page is advanced first, so loadData takes the filtered path; loadFiltersAndData is
        // reached only for page 1 without load-more.
        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            currentPage++;
            loadData(true);
        });

        // FAB滚动顶部
        fabTop.setOnClickListener(v -> recyclerView.smoothScrollToPosition(0));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                if (lm != null) {
                    int firstVisible = lm.findFirstVisibleItemPosition();
                    // With three columns, row starts are positions 0, 3, 6, 9: the button stays
                    // hidden while the third row (position 6) is at the top and shows once the
                    // fourth row (position 9) is.
                    fabTop.setVisibility(firstVisible > 6 ? View.VISIBLE : View.GONE);
                }
            }
        });

        // Initial load; it fills both the chips and the list.
        loadFiltersAndData();
    }

    /**
     * Fetches the unfiltered first page and uses the same HTML twice: parseFilterOptions with the
     * keys "年" and "排" gives the chip labels, and parseAnimeList gives the grid, which replaces
     * dataList.
     */
    private void loadFiltersAndData() {
        String url = "https://yhhu.cc/h/" + category + "/";
        SakuraAnime.getInstance().fetchUrl(url, new SakuraAnime.OnResultListener<String>() {
            @Override
            public void onSuccess(String html) {
                // The response can arrive after the fragment is detached, when requireActivity and
                // requireContext would throw, so it is dropped; otherwise the view work is posted
                // to the UI thread.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    yearOptions.clear();
                    yearOptions.addAll(SakuraAnime.getInstance().parseFilterOptions(html, "年"));
                    sortOptions.clear();
                    sortOptions.addAll(SakuraAnime.getInstance().parseFilterOptions(html, "排"));

                    // Chips are built only after both option lists are refilled, because
                    // buildSortChips decides on its fallback by checking sortOptions for
                    // emptiness.
                    buildYearChips();
                    buildSortChips();

                    List<list_sakura_anime> result = SakuraAnime.getInstance().parseAnimeList(html);
                    dataList.clear();
                    dataList.addAll(result);
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                });
            }

            @Override
            public void onFailure(String message) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    // On failure the previous list is kept and only the empty view is
                    // re-evaluated; the refresh indicator is still closed so it does not keep
                    // spinning.
                    smartRefreshLayout.finishRefresh();
                    Toasty.error(requireContext(), "加载失败: " + message, Toast.LENGTH_SHORT, true).show();
                    updateEmptyView();
                });
            }
        });
    }

    /**
     * Rebuilds the year chips from yearOptions with none checked; a click sets selectedYear and
     * reloads page 1 with the current filters.
     */
    private void buildYearChips() {
        yearChipGroup.removeAllViews();
        for (String year : yearOptions) {
            addChip(yearChipGroup, year, false, v -> {
                selectedYear = year;
                currentPage = 1;
                loadDataByFilter(false);
            });
        }
    }

    private void buildSortChips() {
        sortChipGroup.removeAllViews();
        // Falls back to three fixed labels when the page gave no sort options; the first chip
        // starts checked, and "更新" matches the default selectedSort.
        List<String> sorts = sortOptions.isEmpty() ? List.of("更新", "人气", "评分") : sortOptions;
        boolean first = true;
        for (String sort : sorts) {
            addChip(sortChipGroup, sort, first, v -> {
                selectedSort = sort;
                currentPage = 1;
                loadDataByFilter(false);
            });
            first = false;
        }
    }

    private void addChip(ChipGroup group, String text, boolean checked, View.OnClickListener listener) {
        Chip chip = new Chip(requireContext());
        chip.setText(text);
        chip.setCheckable(true);
        chip.setChecked(checked);
        // Clicking a checkable chip toggles it, so a click on the chip already checked would
        // uncheck it; forcing it back to checked keeps the chosen filter shown as selected before
        // the listener reloads.
        chip.setOnClickListener(v -> {
            chip.setChecked(true);
            listener.onClick(v);
        });
        group.addView(chip);
    }

    private void loadData(boolean isLoadMore) {
        // A fresh first page reloads the filter options together with the list
        if (currentPage == 1 && !isLoadMore) {
            loadFiltersAndData();
        } else {
            // Load-more and any reload past page 1 keep the current chips and filters.
            loadDataByFilter(isLoadMore);
        }
    }

    /**
     * Builds the request from currentPage and the selected filters, then either extends dataList
     * (load-more) or replaces it. Page 1 uses the bare category path and later pages add a suffix:
     * category "2" with page 3 gives "/h/2-3/".
     */
    private void loadDataByFilter(boolean isLoadMore) {
        String yearParam = "全部".equals(selectedYear) ? "" : selectedYear;
        String sortParam = selectedSort;

        // Indices of the selected filters; the URL below names the filters by their text
        int yearIdx = yearOptions.isEmpty() ? 0 : Math.max(0, yearOptions.indexOf(yearParam));
        int sortIdx = sortOptions.isEmpty() ? 0 : Math.max(0, sortOptions.indexOf(sortParam));

        String url;
        if (currentPage <= 1) {
            url = "https://yhhu.cc/h/" + category + "/";
        } else {
            url = "https://yhhu.cc/h/" + category + "-" + currentPage + "/";
        }
        // The selected filters follow as the query, for example ?year=2024&by=最热.
        url += "?year=" + yearParam + "&by=" + sortParam;

        smartRefreshLayout.setEnabled(true);
        SakuraAnime.getInstance().fetchUrl(url, new SakuraAnime.OnResultListener<String>() {
            @Override
            public void onSuccess(String html) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    // Both indicators are closed, since this method serves refresh and load-more
                    // alike and either one may be running.
                    smartRefreshLayout.finishLoadMore();
                    List<list_sakura_anime> result = SakuraAnime.getInstance().parseAnimeList(html);
                    if (isLoadMore) {
                        dataList.addAll(result);
                    } else {
                        dataList.clear();
                        dataList.addAll(result);
                    }
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                    // An empty page stops further load-more; a later request here that returns
                    // items clears the flag again.
                    smartRefreshLayout.setNoMoreData(result.isEmpty());
                });
            }

            @Override
            public void onFailure(String message) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    // Undoes the page advanced by the load-more listener, so the next attempt asks
                    // for the same page again.
                    if (isLoadMore) currentPage--;
                    Toasty.error(requireContext(), "加载失败: " + message, Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    /**
     * Shows the empty view in place of the grid when dataList has no items, and the grid
     * otherwise.
     */
    private void updateEmptyView() {
        if (dataList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
