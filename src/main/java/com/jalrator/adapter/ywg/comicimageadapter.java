/*
 * Shows one chapter's pages as zoomable PhotoViews, one per list_comicimage URL. Glide loads each
 * page at its original size with full disk caching. When a load fails, the failure is logged and,
 * two seconds later, the same URL is requested once more with both caches bypassed, provided the
 * holder still shows that URL. Tapping a page toggles the reader's header and footer through
 * static fields on vwchapter, and the height string decides whether pages fill the parent or wrap
 * their content.
 */
package com.jalrator.adapter.ywg;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.jalrator.R;
import com.jalrator.activity.ywg.vwchapter;
import com.jalrator.list.ywg.list_comicimage;
import com.jalrator.util.AnimationUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class comicimageadapter extends RecyclerView.Adapter<comicimageadapter.comicimageadapterholder> {

    private List<list_comicimage> listComicimages;
    private Context context;
    private String width,height;
    private ExecutorService executorService;
    private static final int MAX_RETRY_COUNT = 3;
    private Map<Integer, Integer> retryCountMap;
    private RequestOptions requestOptions;
    private static final String TAG = "ComicImageAdapter";

    private volatile boolean isPreloading = false;
    private int screenWidth;

    public comicimageadapter(Context context, List<list_comicimage> listComicimages, String width, String height) {
        this.context = context;
        this.listComicimages = listComicimages;
        this.width = width;
        this.height = height;

        // 获取屏幕宽度
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @NonNull
    @Override
    public comicimageadapter.comicimageadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ywg_list_comicimage,parent,false);
        comicimageadapterholder holder = new comicimageadapterholder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull comicimageadapter.comicimageadapterholder holder, int position) {
        // Set on every bind because holders are reused; height must be non-null, and any value
        // containing "max" gives MATCH_PARENT while every other value gives WRAP_CONTENT.
        if (height.contains("max")){
            holder.pic.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            holder.pic.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        //点击图片切换控制栏的显示与隐藏
        holder.pic.setOnClickListener(view -> {
            // controlshow records whether the bars are on screen, and flipping it after each
            // animation makes the next tap do the opposite; the listener is reattached on each
            // bind.
            if (vwchapter.controlshow){
                AnimationUtils.slideOutToTop(vwchapter.control_header);
                AnimationUtils.slideOutToBottom(vwchapter.control_footer,300,true);
                vwchapter.controlshow = false;
            }
            else {
                AnimationUtils.slideInFromTop(vwchapter.control_header);
                AnimationUtils.slideInFromBottom(vwchapter.control_footer);
                vwchapter.controlshow =true;
            }

        });

        // Kept so the delayed retry can confirm the holder still displays this same page.
        String imgurl = listComicimages.get(position).getImageurl();

        // SIZE_ORIGINAL skips downscaling, so pages keep full resolution for zooming and each
        // bitmap costs memory in proportion to the full image.
        Glide.with(holder.pic.getContext())
                .load(imgurl)
                // 按原始尺寸加载
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)

                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .error(R.mipmap.noimg)
                .dontAnimate() // 移除动画
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {

                        Log.e(TAG, "加载失败: " + (e != null ? e.getMessage() : "unknown") + " url:" + imgurl);
                        if (e != null) {
                            e.logRootCauses(TAG);
                        }

                        // 延迟2秒后不使用缓存重试一次
                        holder.pic.postDelayed(() -> {
                            // The delayed task may run after the holder was recycled. NO_POSITION
                            // means it is detached, and a different URL at its current position
                            // means it now shows another page; in both cases the retry is dropped.
                            // The retry has no listener, so it never schedules another attempt.
                            int now = holder.getAdapterPosition();
                            if (now == RecyclerView.NO_POSITION || !imgurl.equals(listComicimages.get(now).getImageurl())) {
                                return;
                            }
                            Glide.with(holder.pic.getContext())
                                    .load(imgurl)
                                    // 按原始尺寸加载
                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)

                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .priority(Priority.IMMEDIATE)
                                    .error(R.mipmap.noimg)
                                    .dontAnimate()
                                    .into(holder.pic);
                        }, 2000);

                        // Returning true marks the failure as handled, so Glide does not hand it
                        // to the target and the error image of this first request is not applied;
                        // only the retry can show noimg.
                        return true;
                    }

                    // Returning false lets Glide set the loaded drawable on the PhotoView as
                    // usual.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        // 加载成功回调
                        return false;
                    }
                })
                .into(holder.pic);
    }


    @Override
    public int getItemCount() {
        return listComicimages.size();
    }

    /**
     * Returns the same list the adapter binds from, so changes to it must be followed by a notify
     * call.
     */
    public List<list_comicimage> getListComicimages() {
        return listComicimages;
    }

    /**
     * Ids equal positions, so they identify slots in the list rather than particular pages.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Finds the PhotoView once per inflated page view.
     */
    public static class comicimageadapterholder extends RecyclerView.ViewHolder {
        PhotoView pic;
        RelativeLayout rootlayout;
        public comicimageadapterholder(@NonNull View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);
        }
    }
}
