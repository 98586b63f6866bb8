/*
 * Provides static helpers that fade, slide or resize views by changing one property per frame,
 * using either ValueAnimator update listeners or the view's own animate() builder, each with an
 * accelerate-decelerate curve. Entry methods make the view visible before moving it. Exit methods
 * hide it (GONE or INVISIBLE) only when the animation ends, then restore alpha or translation so
 * the view is back at its normal place and opacity for the next entry. Slide distances come from
 * the view's current width or height, so a view that has not been measured yet does not move. The
 * short overloads use DEFAULT_DURATION and, for exits, GONE.
 */
package com.jalrator.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

/**
 * 动画工具类
 * 提供各种UI动画效果
 */
public class AnimationUtils {
    /**
     * Milliseconds, as passed to setDuration.
     */
    public static final long DEFAULT_DURATION = 300;

    /**
     * 淡入动画
     */
    public static void fadeIn(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setAlpha(value);
        });
        animator.start();
    }

    public static void fadeIn(View view) {
        fadeIn(view, DEFAULT_DURATION);
    }

    /**
     * 淡出动画
     */
    public static void fadeOut(View view, long duration, boolean goneAfter) {
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setAlpha(value);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(goneAfter ? View.GONE : View.INVISIBLE);
                view.setAlpha(1f);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {}
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    /**
     * The short form hides with GONE, so the view stops taking up layout space.
     */
    public static void fadeOut(View view) {
        fadeOut(view, DEFAULT_DURATION, true);
    }

    /**
     * 从左侧滑入动画
     */
    public static void slideInFromLeft(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        // Translation is set before start so the newly visible view does not appear at its final
        // spot before the first frame. For example, a 300px wide view moves from -300 to 0.
        view.setTranslationX(-view.getWidth());
        
        // The distance is read from the width at call time, so later size changes do not alter the
        // path.
        ValueAnimator animator = ValueAnimator.ofFloat(-view.getWidth(), 0f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationX(value);
        });
        animator.start();
    }

    public static void slideInFromLeft(View view) {
        slideInFromLeft(view, DEFAULT_DURATION);
    }

    /**
     * 向左侧滑出动画
     */
    public static void slideOutToLeft(View view, long duration, boolean goneAfter) {
        // Moves from 0 to minus the width (0 to -300 for a 300px view), then hides the view and
        // puts translation back to 0 so its layout position is intact for the next slide-in.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, -view.getWidth());
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationX(value);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(goneAfter ? View.GONE : View.INVISIBLE);
                view.setTranslationX(0f);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {}
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    public static void slideOutToLeft(View view) {
        slideOutToLeft(view, DEFAULT_DURATION, true);
    }

    /**
     * 从右侧滑入动画
     */
    public static void slideInFromRight(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        // Mirrors slideInFromLeft: the view starts a full width to the right, a positive offset,
        // and eases back to 0.
        view.setTranslationX(view.getWidth());
        
        ValueAnimator animator = ValueAnimator.ofFloat(view.getWidth(), 0f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationX(value);
        });
        animator.start();
    }

    public static void slideInFromRight(View view) {
        slideInFromRight(view, DEFAULT_DURATION);
    }

    /**
     * 向右侧滑出动画
     */
    public static void slideOutToRight(View view, long duration, boolean goneAfter) {
        // A positive end value pushes the view to the right; translation is reset only after the
        // view is hidden.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, view.getWidth());
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationX(value);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(goneAfter ? View.GONE : View.INVISIBLE);
                view.setTranslationX(0f);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {}
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    public static void slideOutToRight(View view) {
        slideOutToRight(view, DEFAULT_DURATION, true);
    }

    /**
     * 从顶部滑入动画
     */
    public static void slideInFromTop(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        // Starts one full height above its place (-120 for a 120px tall view), so the view drops
        // down into position.
        view.setTranslationY(-view.getHeight());
        
        ValueAnimator animator = ValueAnimator.ofFloat(-view.getHeight(), 0f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationY(value);
        });
        animator.start();
    }

    public static void slideInFromTop(View view) {
        slideInFromTop(view, DEFAULT_DURATION);
    }

    /**
     * 向顶部滑出动画
     */
    public static void slideOutToTop(View view, long duration, boolean goneAfter) {
        // Ends one height above its layout position; the reset to 0 in onAnimationEnd comes after
        // hiding, so no jump is visible.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, -view.getHeight());
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationY(value);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(goneAfter ? View.GONE : View.INVISIBLE);
                view.setTranslationY(0f);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {}
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    public static void slideOutToTop(View view) {
        slideOutToTop(view, DEFAULT_DURATION, true);
    }

    /**
     * 从底部滑入动画
     */
    public static void slideInFromBottom(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        // Starts one height below its place and rises to 0.
        view.setTranslationY(view.getHeight());
        
        ValueAnimator animator = ValueAnimator.ofFloat(view.getHeight(), 0f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationY(value);
        });
        animator.start();
    }

    public static void slideInFromBottom(View view) {
        slideInFromBottom(view, DEFAULT_DURATION);
    }

    /**
     * 淡入动画；show 为 true 时先设为可见
     */
    public static void fadeIn(View view, long duration, boolean show) {
        // With show false, visibility is left alone and alpha animates from its current value, so
        // a GONE or INVISIBLE view stays hidden. With show true, the ValueAnimator path restarts
        // alpha from 0.
        if (show) {
            fadeIn(view, duration);
        } else {
            view.animate().alpha(1f).setDuration(duration).start();
        }
    }

    /**
     * 淡入并上移；show 为 true 时先设为可见
     */
    public static void fadeInSlideUp(View view, long duration, boolean show) {
        if (show) view.setVisibility(View.VISIBLE);
        // The start pose is fully transparent and shifted down by a quarter of the height, 50px
        // for a 200px view. Without show, the view must already be visible for the motion to be
        // seen.
        view.setAlpha(0f);
        view.setTranslationY(view.getHeight() / 4f);
        view.animate().alpha(1f).translationY(0f).setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(null).start();
    }

    /**
     * 淡出并下移；结束后隐藏（goneAfter 为 true 时 GONE），再还原位置与透明度
     */
    public static void fadeOutSlideDown(View view, long duration, boolean goneAfter) {
        // Uses the same quarter-height offset as fadeInSlideUp. The end action runs only if the
        // animation finishes without being cancelled, so an interrupted exit leaves the view
        // partly faded and offset.
        view.animate().alpha(0f).translationY(view.getHeight() / 4f).setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    view.setVisibility(goneAfter ? View.GONE : View.INVISIBLE);
                    view.setAlpha(1f);
                    view.setTranslationY(0f);
                }).start();
    }

    /**
     * 向底部滑出动画
     */
    public static void slideOutToBottom(View view, long duration, boolean goneAfter) {
        // Moves down by the full height, then hides the view and resets translation; the short
        // overload uses GONE.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, view.getHeight());
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationY(value);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(goneAfter ? View.GONE : View.INVISIBLE);
                view.setTranslationY(0f);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {}
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    public static void slideOutToBottom(View view) {
        slideOutToBottom(view, DEFAULT_DURATION, true);
    }

    /**
     * 文字放大动画
     */
    public static void textGrowAnimation(TextView textView, float targetSize, long duration) {
        // getTextSize returns pixels while setTextSize(float) takes sp, so the start size is
        // divided by scaledDensity: 48px at a scaledDensity of 3 gives 16sp. targetSize is
        // therefore in sp too.
        float startSize = textView.getTextSize() / textView.getResources().getDisplayMetrics().scaledDensity;
        
        ValueAnimator animator = ValueAnimator.ofFloat(startSize, targetSize);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // Each frame calls setTextSize, which requests a new layout, so surrounding views may
            // shift while the animation runs.
            textView.setTextSize(value);
        });
        animator.start();
    }

    /**
     * 文字缩小动画
     */
    public static void textShrinkAnimation(TextView textView, float targetSize, long duration) {
        // Same steps as textGrowAnimation; the text shrinks only when targetSize is below the
        // current size, and nothing here checks that.
        float startSize = textView.getTextSize() / textView.getResources().getDisplayMetrics().scaledDensity;
        
        ValueAnimator animator = ValueAnimator.ofFloat(startSize, targetSize);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            textView.setTextSize(value);
        });
        animator.start();
    }
}
