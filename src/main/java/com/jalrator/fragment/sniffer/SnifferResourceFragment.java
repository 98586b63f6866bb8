/*
 * Shows a filtered list of sniffed resources, one fragment per resource type, and offers copy,
 * download and open actions for each entry. Callers create it with newInstance, and the type
 * stored in its arguments decides which resources addResource accepts. Resources can be added
 * before the view exists because they are kept in a list that the adapter is given once
 * onCreateView runs. updateEmptyView switches between the list and the empty-state view after each
 * change.
 */
package com.jalrator.fragment.sniffer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrator.R;
import com.jalrator.activity.player;
import com.jalrator.activity.web;
import com.jalrator.adapter.sniffer.SnifferResourceAdapter;
import com.jalrator.list.SnifferResource;
import com.jalrator.util.DownloadEngine;
import com.jalrator.util.DownloadItem;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class SnifferResourceFragment extends Fragment {

    private static final String ARG_TYPE = "resource_type";

    /**
     * Read from the arguments in onCreate. If no arguments are set, it stays 0 and only type-0
     * resources are accepted.
     */
    private int resourceType;
    /**
     * The adapter is built over this same list, so every change here must be followed by an
     * adapter notification to keep the RecyclerView consistent.
     */
    private final List<SnifferResource> resourceList = new ArrayList<>();
    private SnifferResourceAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Stores the type in a Bundle rather than a field so it survives the fragment being recreated
     * by the system.
     */
    public static SnifferResourceFragment newInstance(int type) {
        SnifferResourceFragment fragment = new SnifferResourceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            resourceType = getArguments().getInt(ARG_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sniffer_resource, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new SnifferResourceAdapter(resourceList);
        // Tapping a row opens the action dialog for that resource.
        adapter.setOnItemClickListener(this::showActionDialog);
        recyclerView.setAdapter(adapter);

        // Resources added before the view existed are already in the list, so the empty state is
        // set correctly right away.
        updateEmptyView();
        return view;
    }

    /**
     * Drops resources of another type, and drops duplicates as judged by SnifferResource.equals.
     * On success it appends, so with three existing items the new one is at index 3 and
     * notifyItemInserted(3) is sent. The adapter is null until onCreateView runs.
     */
    public void addResource(SnifferResource resource) {
        if (resource.getType() != resourceType) {
            return;
        }
        if (resourceList.contains(resource)) {
            return;
        }
        resourceList.add(resource);
        if (adapter != null) {
            adapter.notifyItemInserted(resourceList.size() - 1);
        }
        updateEmptyView();
    }

    public void clearResources() {
        resourceList.clear();
        if (adapter != null) {
            // A full refresh is used because every position is removed at once.
            adapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    public int getResourceCount() {
        return resourceList.size();
    }

    /**
     * Does nothing until onCreateView has found both views. Exactly one of them is visible
     * afterwards.
     */
    private void updateEmptyView() {
        if (emptyView == null || recyclerView == null) {
            return;
        }
        boolean isEmpty = resourceList.isEmpty();
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a three-button dialog: copy link (positive), download (negative) and open (neutral).
     */
    private void showActionDialog(SnifferResource resource) {
        new MaterialAlertDialogBuilder(requireContext())
            .setTitle(resource.getTypeName() + "资源")
            .setMessage(resource.getFileName() + "\n\n" + resource.getUrl())
            .setPositiveButton("复制链接", (dialog, which) -> {
                // Copies the raw URL as plain text, labelled "sniffer_url".
                ClipboardManager clipboard = (ClipboardManager)
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("sniffer_url", resource.getUrl()));
                Toasty.success(requireContext(), "已复制链接", Toast.LENGTH_SHORT, true).show();
            })
            .setNegativeButton("下载", (dialog, which) -> {
                // Queues the download under the resource's file name and MIME type through the
                // shared engine instance.
                DownloadEngine engine = DownloadEngine.getInstance(requireContext());
                String fileName = resource.getFileName();
                DownloadItem item = new DownloadItem(resource.getUrl(), fileName);
                item.setMimeType(resource.getMimeType());
                engine.addAndEnqueue(item);
                Toasty.success(requireContext(), "已添加到下载队列", Toast.LENGTH_SHORT, true).show();
            })
            .setNeutralButton("打开", (dialog, which) -> {
                // Type 1 resources open in the player, everything else in the web view
                if (resource.getType() == 1) {
                    Intent intent = new Intent(requireContext(), player.class);
                    // The player reads the URL and title from these extra keys. The web activity
                    // reads only "weburl".
                    intent.putExtra("player_url", resource.getUrl());
                    intent.putExtra("player_title", resource.getFileName());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(requireContext(), web.class);
                    intent.putExtra("weburl", resource.getUrl());
                    startActivity(intent);
                }
            })
            .show();
    }
}
