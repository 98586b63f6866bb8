/*
 * Supplies the four pages of a ViewPager2: a web page at position 0 and three resource-list pages
 * at positions 1 to 3, built with type codes 0, 1 and 2. All four fragments are created once in
 * the constructor and handed out by createFragment. The getters first look for the fragment the
 * activity's fragment manager holds under the pager's tag for that position, and fall back to the
 * instance built here.
 */
package com.jalrator.adapter.sniffer;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalrator.fragment.sniffer.SnifferResourceFragment;
import com.jalrator.fragment.sniffer.SnifferWebFragment;

/**
 * 嗅探浏览器的 ViewPager2 适配器
 */
public class SnifferPagerAdapter extends FragmentStateAdapter {

    /**
     * Must match the cases in createFragment, because ViewPager2 only asks for positions 0 to
     * TAB_COUNT - 1.
     */
    private static final int TAB_COUNT = 4;

    private SnifferWebFragment webFragment;
    private final SnifferResourceFragment imageFragment;
    private final SnifferResourceFragment videoFragment;
    private final SnifferResourceFragment audioFragment;
    /**
     * The activity's support fragment manager, the one FragmentStateAdapter uses when it is built
     * from a FragmentActivity, so shown() searches where the pager adds its pages.
     */
    private final FragmentManager fragmentManager;

    public SnifferPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        fragmentManager = fragmentActivity.getSupportFragmentManager();
        webFragment = SnifferWebFragment.newInstance("");
        // 0 = 图片, 1 = 视频, 2 = 音频
        imageFragment = SnifferResourceFragment.newInstance(0);
        videoFragment = SnifferResourceFragment.newInstance(1);
        audioFragment = SnifferResourceFragment.newInstance(2);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return webFragment;
            case 1:
                return imageFragment;
            case 2:
                return videoFragment;
            case 3:
                return audioFragment;
            // Any out-of-range position falls back to the web page instead of throwing.
            default:
                return webFragment;
        }
    }

    @Override
    public int getItemCount() {
        return TAB_COUNT;
    }

    /**
     * Hands out the fragments the pager shows, so callers can reach the live tab fragments. After
     * the activity is recreated the pager shows the restored fragments, found under the tag
     * "f" + position that FragmentStateAdapter gives them, not the instances built here.
     */
    public SnifferWebFragment getWebFragment() {
        return (SnifferWebFragment) shown(0, webFragment);
    }

    public SnifferResourceFragment getImageFragment() {
        return (SnifferResourceFragment) shown(1, imageFragment);
    }

    public SnifferResourceFragment getVideoFragment() {
        return (SnifferResourceFragment) shown(2, videoFragment);
    }

    public SnifferResourceFragment getAudioFragment() {
        return (SnifferResourceFragment) shown(3, audioFragment);
    }

    private Fragment shown(int position, Fragment built) {
        // For position 2 the tag looked up is "f2". A null result means the pager holds no
        // fragment there, so the constructor's instance is returned.
        Fragment restored = fragmentManager.findFragmentByTag("f" + position);
        return restored != null ? restored : built;
    }
}
