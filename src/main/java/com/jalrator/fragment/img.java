package com.jalrator.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrator.R;

/**
 * One page of a gallery: only a PhotoView (R.id.img). viewitem loads the image into it when the page
 * is first selected.
 */
public class img extends Fragment {
    public img() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xrxz_fragment_img, container, false);
    }
}
