/*
 * Feeds a ViewPager2 with img fragments built by the caller: the list is kept by reference and
 * each page returns the stored fragment instance rather than a new one.
 */
package com.jalrator.adapter.xrxz;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalrator.fragment.img;

import java.util.List;

/**
 * 图片页面的FragmentStateAdapter
 */
public class imgadapter extends FragmentStateAdapter {

    private List<img> imgList;

    public imgadapter(@NonNull FragmentActivity fragmentActivity, List<img> imgList) {
        super(fragmentActivity);
        this.imgList = imgList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the list element itself, so position must lie in 0..size-1.
        return imgList.get(position);
    }

    @Override
    public int getItemCount() {
        return imgList.size();
    }

}
