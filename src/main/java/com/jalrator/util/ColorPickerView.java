/*
 * Shows a bitmap scaled to fit and centered in the view, lets the user drag a pointer over it, and
 * reports the color of the bitmap pixel under that pointer. setImageBitmap and onSizeChanged both
 * call updateMatrix, which derives the fit scale and offsets. onDraw inverts that mapping to turn
 * the pointer's view coordinates into a bitmap pixel, samples it and notifies the listener, then
 * draws a 3x magnifier in the top-left corner and the pointer. onTouchEvent only moves the clamped
 * pointer and invalidates, so sampling happens on the next draw.
 */
package com.jalrator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 颜色拾取画布
 * 显示加载的图片，用户可以拖动手指选取点，实时显示该点的颜色值
 */
public class ColorPickerView extends View {

    private Bitmap sourceBitmap;
    private Matrix drawMatrix = new Matrix();
    private float[] matrixValues = new float[9];

    /**
     * Pointer position in view pixels, not bitmap pixels; onDraw converts it with imageScale and
     * the offsets.
     */
    private float pointerX, pointerY;        // 指针中心位置
    /**
     * Starts as opaque black and keeps its last value whenever the pointer maps outside the
     * bitmap.
     */
    private int pickedColor = 0xFF000000;    // 当前取样颜色

    private Paint crosshairPaint;             // 十字准星画笔
    private Paint crosshairOuterPaint;        // 十字准星外圈画笔
    private Paint zoomBorderPaint;            // 放大镜边框画笔
    private Paint shadowPaint;                // 指针阴影画笔

    private OnColorPickedListener onColorPickedListener;

    // 图片实际显示区域的缩放比例和偏移量
    private float imageScale = 1.0f;
    /**
     * Displayed image offset and size in view pixels. Until updateMatrix runs with a bitmap and a
     * nonzero size they are all 0, so a touch clamps the pointer to (0,0).
     */
    private float imageTransX = 0, imageTransY = 0;
    private float imageW, imageH;

    public interface OnColorPickedListener {
        /**
         * Called from onDraw on every frame while a bitmap is set, even when the color has not
         * changed since the last call.
         */
        void onColorPicked(int color);
    }

    public ColorPickerView(Context context) {
        super(context);
        init(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 十字准星外圈（白色大圆）
        crosshairOuterPaint = new Paint();
        crosshairOuterPaint.setColor(Color.WHITE);
        crosshairOuterPaint.setStyle(Paint.Style.STROKE);
        crosshairOuterPaint.setStrokeWidth(3);
        crosshairOuterPaint.setAntiAlias(true);

        // 十字准星内部（黑色小线）
        crosshairPaint = new Paint();
        crosshairPaint.setColor(Color.BLACK);
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setStrokeWidth(1.5f);
        crosshairPaint.setAntiAlias(true);

        // 指针阴影
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.parseColor("#40000000"));

        // 放大镜区域边框
        zoomBorderPaint = new Paint();
        zoomBorderPaint.setColor(Color.WHITE);
        zoomBorderPaint.setStyle(Paint.Style.STROKE);
        zoomBorderPaint.setStrokeWidth(2);
        zoomBorderPaint.setAntiAlias(true);

        // 指针位置先置零，尺寸确定后移到中心
        pointerX = 0;
        pointerY = 0;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
        // If the view has not been laid out yet, getWidth() is 0 and the pointer lands at (0,0),
        // which onSizeChanged treats as unplaced and moves to the center.
        if (bitmap != null) {
            // 初始指针位置在图片中心
            pointerX = getWidth() / 2f;
            pointerY = getHeight() / 2f;
        }
        updateMatrix();
        invalidate();
    }

    public int getPickedColor() {
        return pickedColor;
    }

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        this.onColorPickedListener = listener;
    }

    private void updateMatrix() {
        // Skips the update when there is no bitmap or no size yet; onSizeChanged calls this again
        // once a size is known.
        if (sourceBitmap == null || getWidth() == 0 || getHeight() == 0) return;

        int viewW = getWidth();
        int viewH = getHeight();
        float bmpW = sourceBitmap.getWidth();
        float bmpH = sourceBitmap.getHeight();

        // FIT_CENTER 模式
        float scaleX = viewW / bmpW;
        float scaleY = viewH / bmpH;
        // The smaller ratio keeps the whole bitmap visible. For example, a 1080x1600 view and a
        // 2000x1000 bitmap give ratios 0.54 and 1.6, so the scale is 0.54. The image is then
        // 1080x540, with transX 0 and transY 530.
        imageScale = Math.min(scaleX, scaleY);
        imageW = bmpW * imageScale;
        imageH = bmpH * imageScale;
        imageTransX = (viewW - imageW) / 2f;
        imageTransY = (viewH - imageH) / 2f;

        drawMatrix.reset();
        // Translating first and then scaling about the translated origin maps bitmap point p to
        // trans + scale * p, which is the mapping onDraw inverts.
        drawMatrix.postTranslate(imageTransX, imageTransY);
        drawMatrix.postScale(imageScale, imageScale, imageTransX, imageTransY);
        drawMatrix.getValues(matrixValues);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // (0,0) means "not yet placed", so a pointer sitting exactly at the view origin is also
        // moved to the center.
        if (pointerX == 0 && pointerY == 0) {
            pointerX = w / 2f;
            pointerY = h / 2f;
        }
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewW = getWidth();
        int viewH = getHeight();

        // 1. 绘制图片
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, drawMatrix, null);
        }

        // 1.5 根据指针位置实时更新取色
        if (sourceBitmap != null) {
            // Inverse of the draw mapping. In the example above, pointer (540, 800) becomes bitmap
            // pixel (1000, 500).
            float bmpX = (pointerX - imageTransX) / imageScale;
            float bmpY = (pointerY - imageTransY) / imageScale;
            // The int cast truncates toward zero. A pointer clamped to the right or bottom edge
            // gives exactly the width or height, fails this test, and leaves the previous color.
            if (bmpX >= 0 && bmpX < sourceBitmap.getWidth()
                    && bmpY >= 0 && bmpY < sourceBitmap.getHeight()) {
                pickedColor = sourceBitmap.getPixel((int) bmpX, (int) bmpY);
            }
            if (onColorPickedListener != null) {
                onColorPickedListener.onColorPicked(pickedColor);
            }
        }

        // 2. 绘制左上角放大镜窗口
        int magWindowSize = Math.min(viewW, viewH) / 3;  // 窗口大小
        int magWindowMargin = dpToPx(12);                 // 边距
        int magStartX = magWindowMargin;
        int magStartY = magWindowMargin;

        if (sourceBitmap != null) {
            // 计算指针在图片上的实际位置
            float bmpX = (pointerX - imageTransX) / imageScale;
            float bmpY = (pointerY - imageTransY) / imageScale;

            // 放大倍率
            int zoomFactor = 3;

            // 绘制放大镜背景（圆角矩形）
            canvas.save();
            Path magClipPath = new Path();
            RectF magRect = new RectF(magStartX, magStartY,
                    magStartX + magWindowSize, magStartY + magWindowSize);
            magClipPath.addRoundRect(magRect, dpToPx(10), dpToPx(10), Path.Direction.CW);
            canvas.clipPath(magClipPath);

            // 以取样点为中心放大绘制原图，超出窗口部分被裁剪
            canvas.save();
            float cx = magStartX + magWindowSize / 2f;
            float cy = magStartY + magWindowSize / 2f;
            canvas.translate(cx, cy);
            canvas.scale(zoomFactor, zoomFactor);
            canvas.translate(-bmpX, -bmpY);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
            canvas.restore();

            // 绘制放大镜中心十字线
            canvas.drawLine(cx, magStartY, cx, magStartY + magWindowSize, crosshairOuterPaint);
            canvas.drawLine(magStartX, cy, magStartX + magWindowSize, cy, crosshairOuterPaint);

            // Restoring the clip before drawing the border keeps the outer half of the border
            // stroke from being cut off.
            canvas.restore();

            // 放大镜边框
            canvas.drawRoundRect(magRect, dpToPx(10), dpToPx(10), zoomBorderPaint);
        }

        // 3. 绘制当前取样点指针（十字准星 + 光标）
        float dotRadius = dpToPx(20);

        // 阴影
        canvas.drawCircle(pointerX, pointerY, dotRadius + 2, shadowPaint);

        // 外圈白色
        canvas.drawCircle(pointerX, pointerY, dotRadius, crosshairOuterPaint);

        // 十字线
        float crossLen = dotRadius * 0.7f;
        canvas.drawLine(pointerX - crossLen, pointerY, pointerX + crossLen, pointerY, crosshairPaint);
        canvas.drawLine(pointerX, pointerY - crossLen, pointerX, pointerY + crossLen, crosshairPaint);

        // 绘制颜色预览小圆点
        Paint colorDotPaint = new Paint();
        colorDotPaint.setColor(pickedColor);
        colorDotPaint.setStyle(Paint.Style.FILL);
        colorDotPaint.setAntiAlias(true);
        canvas.drawCircle(pointerX, pointerY, dpToPx(3), colorDotPaint);

        // 小圆点边框
        colorDotPaint.setColor(Color.WHITE);
        colorDotPaint.setStyle(Paint.Style.STROKE);
        colorDotPaint.setStrokeWidth(1);
        canvas.drawCircle(pointerX, pointerY, dpToPx(3), colorDotPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down, move and up events are all handled the same way. Returning true keeps the rest of
        // the gesture coming to this view.
        pointerX = event.getX();
        pointerY = event.getY();

        // 限制在图片区域内
        pointerX = Math.max(imageTransX, Math.min(pointerX, imageTransX + imageW));
        pointerY = Math.max(imageTransY, Math.min(pointerY, imageTransY + imageH));

        invalidate();
        return true;
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 3 dp at density 1.5 gives 4.5 + 0.5, which
        // becomes 5.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
