/*
 * Builds a touch listener for a drag handle that moves the EasyFloat window tagged floatTag by the
 * distance the finger travels. ACTION_DOWN records the finger's raw screen position and the
 * window's x and y. Each ACTION_MOVE adds the finger's offset to that start and clamps the result
 * to the screen before calling updateFloat. The fields carry the start values between events, so
 * one helper tracks one drag at a time.
 */
package com.jalrator.util.browsers;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lzf.easyfloat.EasyFloat;

/**
 * 悬浮窗拖动：按住拖动条时移动 EasyFloat 窗口（EasyFloat 自带拖动已关闭）
 */
public class FloatDragHelper {

    private final String floatTag;
    private final Activity activity;
    private float downRawX, downRawY;
    private int startX, startY;

    public FloatDragHelper(String floatTag, Activity activity) {
        this.floatTag = floatTag;
        this.activity = activity;
    }

    public View.OnTouchListener getDragTouchListener() {
        return (v, event) -> {
            View floatView = EasyFloat.getFloatView(floatTag);
            // When the window is not shown, the event is not consumed and the handle acts like a
            // plain view.
            if (floatView == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    ViewGroup.LayoutParams lp = floatView.getLayoutParams();
                    if (lp instanceof WindowManager.LayoutParams) {
                        startX = ((WindowManager.LayoutParams) lp).x;
                        startY = ((WindowManager.LayoutParams) lp).y;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // 限制在屏幕内
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    // Example: the window started at x=100 and the finger went down at raw x 300
                    // and is now at 340, so x becomes 140.
                    int x = (int) (startX + event.getRawX() - downRawX);
                    int y = (int) (startY + event.getRawY() - downRawY);
                    // The inner max keeps the upper bound at 0 when the window is wider than the
                    // screen, so x clamps to 0 rather than going negative.
                    x = Math.max(0, Math.min(x, Math.max(0, dm.widthPixels - floatView.getWidth())));
                    y = Math.max(0, Math.min(y, Math.max(0, dm.heightPixels - floatView.getHeight())));
                    EasyFloat.updateFloat(floatTag, x, y);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
                default:
                    return false;
            }
        };
    }
}
