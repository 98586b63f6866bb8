/*
 * Plots a scrolling line chart of recent decibel readings. addDbValue appends a sample and keeps
 * only the newest maxPoints, clear empties the history, and both request a redraw. onDraw first
 * draws five faint grid lines. Once there are at least two samples, it builds a smoothed curve and
 * a matching closed fill shape from the same points, right-aligned so the newest sample sits at
 * the right edge.
 */
package com.jalrator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class DecibelWaveView extends View {

    private Paint linePaint, fillPaint, gridPaint;
    private Path linePath, fillPath;

    // 数据
    private LinkedList<Float> dbHistory = new LinkedList<>();
    /**
     * Capacity of the history and also the number of horizontal slots, so the x spacing stays
     * fixed while the buffer fills.
     */
    private int maxPoints = 100;
    private float maxDb = 120f;

    public DecibelWaveView(Context context) {
        super(context);
        init();
    }

    public DecibelWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecibelWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
        linePaint.setColor(0xFF2196F3);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(0x209E9E9E);

        linePath = new Path();
        fillPath = new Path();
    }

    public void addDbValue(float db) {
        dbHistory.addLast(db);
        // Drops the oldest sample once the cap is exceeded, so the list never holds more than
        // maxPoints entries.
        if (dbHistory.size() > maxPoints) {
            dbHistory.removeFirst();
        }
        invalidate();
    }

    public void clear() {
        dbHistory.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // 绘制网格线
        for (int i = 0; i <= 4; i++) {
            // The grid and the plot both use a 4 px inset at top and bottom, and the five lines
            // split the remaining height into quarters.
            float y = 4 + (h - 8f) * i / 4f;
            canvas.drawLine(0, y, w, y, gridPaint);
        }

        // A curve needs two points; with fewer, only the grid is shown.
        if (dbHistory.size() < 2) return;

        // 按 maxDb 缩放到绘制区域高度
        linePath.reset();
        fillPath.reset();

        float stepX = (w - 8f) / (maxPoints - 1);
        // Right-aligns a partial history. With 30 samples, startIdx is 70, so the points fill
        // slots 70 to 99 and the newest lands at x = w - 4.
        int startIdx = Math.max(0, maxPoints - dbHistory.size());

        // The fill starts on the baseline under the first point and is closed back down to the
        // baseline after the last one.
        fillPath.moveTo(startIdx * stepX + 4, h - 4);

        for (int i = 0; i < dbHistory.size(); i++) {
            float x = (startIdx + i) * stepX + 4;
            float db = dbHistory.get(i);
            // Maps 0 dB to the bottom inset and maxDb to the top inset; for h = 208, 60 dB gives
            // 204 - 0.5 × 200 = 104. Clamping keeps values outside the range on the border.
            float y = h - 4 - (db / maxDb) * (h - 8f);
            y = Math.max(4, Math.min(h - 4, y));

            if (i == 0) {
                linePath.moveTo(x, y);
                fillPath.lineTo(x, y);
            } else {
                float prevX = (startIdx + i - 1) * stepX + 4;
                float prevDb = dbHistory.get(i - 1);
                float prevY = h - 4 - (prevDb / maxDb) * (h - 8f);
                prevY = Math.max(4, Math.min(h - 4, prevY));

                float midX = (prevX + x) / 2;
                // Both control points share the midpoint x, one at the previous height and one at
                // the new height. The curve therefore leaves and enters each sample flat, which
                // gives smooth S-shaped steps.
                linePath.cubicTo(midX, prevY, midX, y, x, y);
                fillPath.cubicTo(midX, prevY, midX, y, x, y);
            }
        }

        float lastX = (startIdx + dbHistory.size() - 1) * stepX + 4;
        fillPath.lineTo(lastX, h - 4);
        fillPath.close();

        // 填充渐变
        LinearGradient fillGradient = new LinearGradient(
            0, 0, 0, h,
            0x402196F3, 0x052196F3,
            Shader.TileMode.CLAMP);
        // The fill fades across the full view height, from a faint tint at the top to almost
        // transparent at the bottom.
        fillPaint.setShader(fillGradient);
        canvas.drawPath(fillPath, fillPaint);

        // 线条渐变
        LinearGradient lineGradient = new LinearGradient(
            0, 0, w, 0,
            new int[]{0xFF4CAF50, 0xFFFFC107, 0xFFF44336},
            new float[]{0f, 0.5f, 1f},
            Shader.TileMode.CLAMP);
        // The line colour depends on x position across the width, not on each sample's decibel
        // value.
        linePaint.setShader(lineGradient);
        canvas.drawPath(linePath, linePaint);
        linePaint.setShader(null);

        // 最新点标记
        if (!dbHistory.isEmpty()) {
            // Marks the newest sample with a white-centred blue dot at the same x where the fill
            // path closed.
            float lastDb = dbHistory.getLast();
            float lastY2 = h - 4 - (lastDb / maxDb) * (h - 8f);
            lastY2 = Math.max(4, Math.min(h - 4, lastY2));
            Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(0xFF2196F3);
            canvas.drawCircle(lastX, lastY2, 5f, dotPaint);
            Paint dotCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotCenter.setColor(0xFFFFFFFF);
            canvas.drawCircle(lastX, lastY2, 2.5f, dotCenter);
        }
    }
}
