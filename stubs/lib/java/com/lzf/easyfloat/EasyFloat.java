// Stand-in for EasyFloat (com.lzf.easyfloat, JitPack only): shows the given layout as a floating
// window over the activity through its WindowManager, keyed by tag, with show/hide/dismiss/isShow,
// updateFloat for custom dragging, the callbacks and the overlay permission check.
package com.lzf.easyfloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.permission.PermissionUtils;

import java.util.HashMap;
import java.util.Map;

public final class EasyFloat {
    private static final String DEFAULT_TAG = "default";
    private static final Map<String, FloatWindow> WINDOWS = new HashMap<>();

    private EasyFloat() {
    }

    private static final class FloatWindow {
        final Activity activity;
        final WindowManager windowManager;
        final View view;
        final WindowManager.LayoutParams params;
        final OnFloatCallbacks callbacks;

        FloatWindow(Activity activity, WindowManager windowManager, View view,
                    WindowManager.LayoutParams params, OnFloatCallbacks callbacks) {
            this.activity = activity;
            this.windowManager = windowManager;
            this.view = view;
            this.params = params;
            this.callbacks = callbacks;
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private static String key(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }

    private static FloatWindow get(String tag) {
        FloatWindow w = WINDOWS.get(key(tag));
        // A window whose activity is gone is gone too.
        if (w != null && w.activity != null && w.activity.isDestroyed()) {
            WINDOWS.remove(key(tag));
            return null;
        }
        return w;
    }

    public static boolean isShow(String tag) {
        FloatWindow w = get(tag);
        return w != null && w.view.getVisibility() == View.VISIBLE;
    }

    public static View getFloatView(String tag) {
        FloatWindow w = get(tag);
        return w == null ? null : w.view;
    }

    public static void dismiss(String tag) {
        FloatWindow w = get(tag);
        if (w == null) return;
        WINDOWS.remove(key(tag));
        try {
            w.windowManager.removeView(w.view);
        } catch (RuntimeException ignored) {
        }
        if (w.callbacks != null) w.callbacks.dismiss();
    }

    public static void hide(String tag) {
        FloatWindow w = get(tag);
        if (w == null) return;
        w.view.setVisibility(View.GONE);
        if (w.callbacks != null) w.callbacks.hide(w.view);
    }

    public static void show(String tag) {
        FloatWindow w = get(tag);
        if (w == null) return;
        w.view.setVisibility(View.VISIBLE);
        if (w.callbacks != null) w.callbacks.show(w.view);
    }

    /** Moves the window's top-left corner to (x, y). */
    public static void updateFloat(String tag, int x, int y) {
        FloatWindow w = get(tag);
        if (w == null) return;
        w.params.x = x;
        w.params.y = y;
        w.windowManager.updateViewLayout(w.view, w.params);
    }

    public static final class Builder {
        private final Context context;
        private int layoutId;
        private ShowPattern showPattern = ShowPattern.CURRENT_ACTIVITY;
        private boolean dragEnable = true;
        private String tag;
        private OnFloatCallbacks callbacks;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setShowPattern(ShowPattern showPattern) {
            this.showPattern = showPattern;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public void show() {
            if (get(tag) != null) {
                fail("Tag already exists: " + key(tag));
                return;
            }
            if (!(context instanceof Activity)) {
                fail("Context must be an Activity");
                return;
            }
            boolean system = showPattern != ShowPattern.CURRENT_ACTIVITY;
            if (system && !PermissionUtils.checkPermission(context)) {
                fail("No permission");
                return;
            }
            Activity activity = (Activity) context;
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // Like the library, the layout goes into a frame so its own size is kept.
            FrameLayout view = new FrameLayout(activity);
            LayoutInflater.from(activity).inflate(layoutId, view, true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            if (system) {
                lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                lp.token = activity.getWindow().getDecorView().getWindowToken();
            }
            lp.format = PixelFormat.RGBA_8888;
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            try {
                wm.addView(view, lp);
            } catch (RuntimeException e) {
                fail(String.valueOf(e.getMessage()));
                return;
            }
            WINDOWS.put(key(tag), new FloatWindow(activity, wm, view, lp, callbacks));
            if (dragEnable) {
                final float[] down = new float[4];
                view.setOnTouchListener((v, e) -> {
                    if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                        down[0] = e.getRawX();
                        down[1] = e.getRawY();
                        down[2] = lp.x;
                        down[3] = lp.y;
                    } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
                        updateFloat(tag, (int) (down[2] + e.getRawX() - down[0]),
                                (int) (down[3] + e.getRawY() - down[1]));
                        if (callbacks != null) callbacks.drag(v, e);
                    } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                        if (callbacks != null) callbacks.dragEnd(v);
                    }
                    if (callbacks != null) callbacks.touchEvent(v, e);
                    return false;
                });
            }
            if (callbacks != null) {
                callbacks.createdResult(true, null, view);
                callbacks.show(view);
            }
        }

        private void fail(String msg) {
            if (callbacks != null) callbacks.createdResult(false, msg, null);
        }
    }
}
