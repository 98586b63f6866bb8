/*
 * Shows the shared download engine's items in a two-tab list, with downloads in progress on the
 * first tab and completed ones on the second. It supports deleting a single item, deleting several
 * selected items, and clearing all completed downloads. onCreate binds the views, builds the
 * adapter and tabs, registers a listener on the engine and loads the list, and onDestroy removes
 * that listener. Each engine callback is posted to the UI thread, and every callback except
 * progress rebuilds the list through refreshList, which reads currentTab to choose the engine
 * query. Select mode starts from the options menu and ends through exitSelectMode.
 */
package com.jalrator.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.jalrator.R;
import com.jalrator.adapter.DownloadAdapter;
import com.jalrator.util.DownloadEngine;
import com.jalrator.util.DownloadItem;

/**
 * 下载管理器 Activity
 *
 * 顶部工具栏 + Tab（下载中/已完成）+ RecyclerView 列表
 * 支持多选删除、清空已完成
 */
public class download_manager extends BaseActivity {

    private MaterialToolbar toolbar;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View bottomSelectBar;
    private Button btnSelectAll, btnDeleteSelected, btnCancelSelect;
    private TextView tvSelectedCount;

    private DownloadAdapter adapter;
    private DownloadEngine engine;
    /**
     * Matches TabLayout positions because the tabs are added in this order, so onTabSelected can
     * copy tab.getPosition() straight into this field.
     */
    private int currentTab = 0; // 0=下载中, 1=已完成

    // 下载引擎监听
    private final DownloadEngine.DownloadListener engineListener = new DownloadEngine.DownloadListener() {
        @Override
        public void onItemAdded(DownloadItem item) {
            // Engine callbacks are wrapped in runOnUiThread before they touch the adapter or
            // views, so it does not matter which thread the engine reports on.
            runOnUiThread(() -> refreshList());
        }

        @Override
        public void onProgressChanged(DownloadItem item) {
            // Progress ticks go only to adapter.updateItem for the one item instead of the full
            // refreshList the other callbacks use.
            runOnUiThread(() -> adapter.updateItem(item));
        }

        @Override
        public void onStatusChanged(DownloadItem item) {
            runOnUiThread(() -> refreshList());
        }

        @Override
        public void onItemRemoved(DownloadItem item) {
            runOnUiThread(() -> refreshList());
        }

        @Override
        public void onListChanged() {
            runOnUiThread(() -> refreshList());
        }

        @Override
        public void onItemRemovedBatch(java.util.List<DownloadItem> items) {
            runOnUiThread(() -> refreshList());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.download_manager);

        // 初始化视图
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tab_layout);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        bottomSelectBar = findViewById(R.id.bottom_select_bar);
        btnSelectAll = findViewById(R.id.btn_select_all);
        btnDeleteSelected = findViewById(R.id.btn_delete_selected);
        btnCancelSelect = findViewById(R.id.btn_cancel_select);
        tvSelectedCount = findViewById(R.id.tv_selected_count);

        // 设置 Toolbar
        setSupportActionBar(toolbar);
        // The navigation icon calls finish directly and skips onBackPressed, so it closes the
        // screen even while select mode is on.
        toolbar.setNavigationOnClickListener(v -> finish());

        // 初始化引擎
        engine = DownloadEngine.getInstance(this);

        // RecyclerView
        String authority = getPackageName() + ".fileprovider";
        // For a package named com.jalrator, the adapter receives the authority
        // com.jalrator.fileprovider.
        adapter = new DownloadAdapter(authority);
        adapter.setListener(new DownloadAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(DownloadItem item) {
            }

            @Override
            public void onDeleteClick(DownloadItem item) {
                new MaterialAlertDialogBuilder(download_manager.this)
                        .setTitle("确认删除")
                        .setMessage("确定要删除 \"" + item.getFileName() + "\" 吗？")
                        .setPositiveButton("删除", (d, w) -> {
                            engine.deleteItem(item);
                            // refreshList runs right after deleteItem so the list shows the
                            // deletion as soon as the dialog closes.
                            refreshList();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onSelectionChanged(int selectedCount) {
                // The adapter reports the running count as items are selected; entering select
                // mode resets this text to 0.
                tvSelectedCount.setText("已选 " + selectedCount + " 项");
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Tab
        tabLayout.addTab(tabLayout.newTab().setText("下载中"));
        tabLayout.addTab(tabLayout.newTab().setText("已完成"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                // Select mode is left before reloading, so a selection made on one tab never
                // carries over to the other tab's items.
                exitSelectMode();
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // 底部操作栏
        btnSelectAll.setOnClickListener(v -> adapter.selectAll());
        btnDeleteSelected.setOnClickListener(v -> {
            java.util.List<DownloadItem> selected = adapter.getSelectedItems();
            // With nothing selected the button does nothing and shows no dialog.
            if (selected.isEmpty()) return;

            new MaterialAlertDialogBuilder(this)
                    .setTitle("确认删除")
                    .setMessage("确定要删除选中的 " + selected.size() + " 个文件吗？")
                    .setPositiveButton("删除", (d, w) -> {
                        // Passes the engine a new ArrayList copy of the selection rather than the
                        // list the adapter returned, then leaves select mode and reloads.
                        engine.deleteItems(new java.util.ArrayList<>(selected));
                        exitSelectMode();
                        refreshList();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
        btnCancelSelect.setOnClickListener(v -> exitSelectMode());

        // 注册监听
        engine.addListener(engineListener);

        // 初始加载
        refreshList();
    }

    private void refreshList() {
        java.util.List<DownloadItem> items;
        // Position 0 loads downloading items; any other value loads completed ones.
        if (currentTab == 0) {
            items = engine.getDownloadingItems();
        } else {
            items = engine.getCompletedItems();
        }
        adapter.setItems(items);

        // 空视图
        boolean empty = items.isEmpty();
        // Exactly one of the empty view and the list is visible: for an empty result the empty
        // view shows and the RecyclerView is gone, otherwise the reverse.
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the bottom bar but leaves tvSelectedCount as it was; the menu action rewrites it on
     * the next entry.
     */
    private void exitSelectMode() {
        adapter.setSelectMode(false);
        bottomSelectBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_manager_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_select) {
            // Turns on adapter selection and shows the bottom bar with select-all, delete and
            // cancel.
            adapter.setSelectMode(true);
            bottomSelectBar.setVisibility(View.VISIBLE);
            tvSelectedCount.setText("已选 0 项");
            return true;
        } else if (id == R.id.action_clear_completed) {
            java.util.List<DownloadItem> completed = engine.getCompletedItems();
            // With no completed items the event is still consumed and no dialog opens.
            if (completed.isEmpty()) return true;

            new MaterialAlertDialogBuilder(this)
                    .setTitle("清空已完成")
                    .setMessage("确定要清空所有 " + completed.size() + " 个已完成下载吗？\n（文件也会被删除）")
                    .setPositiveButton("清空", (d, w) -> {
                        // The dialog warns that clearing the completed list also deletes their
                        // files.
                        engine.clearCompleted();
                        refreshList();
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While select mode is on, the first back press only leaves it and a second press closes
        // the screen.
        if (adapter.isSelectMode()) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the shared engine from calling into this destroyed activity.
        engine.removeListener(engineListener);
    }
}
