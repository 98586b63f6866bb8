/*
 * Draws a 270-degree dial gauge for a sound level in decibels: a grey track, a coloured progress
 * arc, thirteen ticks with a label every other tick, and a needle with a centre hub. setCurrentDb
 * clamps the reading and moves animDb one step toward it, then requests a redraw. onDraw reads
 * only animDb, so the arc, needle position and needle colour follow the eased value rather than
 * the raw reading. All geometry is recomputed from the view size on each draw, and the Paint
 * objects built in init are reused with their widths and shaders reset per frame.
 */
package com.jalrator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class DecibelGaugeView extends View {

    private float currentDb = 0f;
    private float maxDb = 120f;
    private float minDb = 0f;
    /**
     * Eased value used for drawing. It moves 30% of the remaining gap toward currentDb on each
     * setCurrentDb call, not on each frame, so the needle settles only as long as readings keep
     * arriving.
     */
    private float animDb = 0f;

    // 弧形起始角度与扫过角度
    private float startAngle = 135;
    /**
     * Canvas angles run clockwise from 3 o'clock, so the arc starts at the lower left (135°) and
     * ends at the lower right (405°, the same as 45°), which leaves a 90° gap at the bottom.
     */
    private float sweepAngle = 270;
    /**
     * Gradient stops for the progress arc, from green at the low end to red at the high end,
     * spread evenly over the sweep in onDraw.
     */
    private int[] colors = {
        0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
        0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800,
        0xFFFF5722, 0xFFF44336
    };
    private RectF arcRect;
    private Paint arcPaint;
    private Paint bgArcPaint;
    private Paint tickPaint;
    private Paint textPaint;
    private Paint needlePaint;

    // ================= 构造函数 =================
    public DecibelGaugeView(Context context) {
        super(context);
        init();
    }

    public DecibelGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecibelGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        bgArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgArcPaint.setStyle(Paint.Style.STROKE);
        bgArcPaint.setColor(0xFFE0E0E0);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(0xFF9E9E9E);
        tickPaint.setStrokeWidth(2f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF9E9E9E);
        textPaint.setTextAlign(Paint.Align.CENTER);

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(0xFF212121);
        needlePaint.setStrokeWidth(3f);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCurrentDb(float db) {
        // Clamps into [minDb, maxDb] before easing. For example, with animDb at 0 and two calls of
        // 100, animDb becomes 30, then 30 + 70 × 0.3 = 51.
        this.currentDb = Math.max(minDb, Math.min(maxDb, db));
        animDb += (currentDb - animDb) * 0.3f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // The dial fills 85% of half the shorter side, and the stroke is 15% of that radius, so a
        // 400×300 view gives radius 127.5 and a stroke of about 19.1.
        float radius = Math.min(w, h) / 2f * 0.85f;
        float strokeW = radius * 0.15f;

        // 复用背景弧画笔
        bgArcPaint.setStrokeWidth(strokeW);
        if (arcRect == null) arcRect = new RectF();
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, bgArcPaint);

        // Fraction of the sweep to fill. animDb starts at minDb and only moves toward clamped
        // values, so this stays in 0..1; 60 dB gives 0.5, which is 135° of arc.
        float ratio = (animDb - minDb) / (maxDb - minDb);
        float progressSweep = sweepAngle * ratio;

        // 复用进度弧画笔（重设粗细和Shader）
        arcPaint.setStrokeWidth(strokeW);
        // Created each frame because the centre depends on the current size. The gradient is
        // rotated to begin at startAngle, and the colours spread over the sweep.
        float[] positions = new float[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Stop positions are fractions of a full turn, so the last colour lands at 270/360 =
            // 0.75, and with eight colours each step is 0.75 / 7 ≈ 0.107.
            positions[i] = sweepAngle / 360f * i / (colors.length - 1);
        }
        SweepGradient gradient = new SweepGradient(cx, cy, colors, positions);
        Matrix gradientMatrix = new Matrix();
        // The round cap reaches back before startAngle, so the gradient starts under the cap.
        float capDeg = (float) Math.toDegrees(strokeW / 2f / radius);
        gradientMatrix.setRotate(startAngle - capDeg, cx, cy);
        gradient.setLocalMatrix(gradientMatrix);
        arcPaint.setShader(gradient);
        canvas.drawArc(arcRect, startAngle, progressSweep, false, arcPaint);
        arcPaint.setShader(null);

        // 刻度和文本（复用已初始化的Paint）
        float arcInnerR = radius - strokeW / 2f;
        // Ticks sit just inside the arc, running from 8 px to 2 px inside its inner edge.
        float tickR = arcInnerR - 8f;
        float tickInnerR = arcInnerR - 2f;
        textPaint.setTextSize(radius * 0.1f);

        // Thirteen ticks 22.5° apart. Even indices are thicker major ticks with a label, and odd
        // indices are thinner unlabelled ticks.
        for (int i = 0; i <= 12; i++) {
            float angle = startAngle + sweepAngle * i / 12f;
            float rad = (float) Math.toRadians(angle);
            float outerX = cx + (float) Math.cos(rad) * tickR;
            float outerY = cy + (float) Math.sin(rad) * tickR;
            float innerX = cx + (float) Math.cos(rad) * tickInnerR;
            float innerY = cy + (float) Math.sin(rad) * tickInnerR;

            if (i % 2 == 0) {
                tickPaint.setStrokeWidth(3f);
                canvas.drawLine(outerX, outerY, innerX, innerY, tickPaint);
                // With the default 0–120 range the labels are 10 × i, giving 0, 20, 40 and so on
                // up to 120. The int cast truncates any fraction.
                int dbVal = (int) (minDb + (maxDb - minDb) * i / 12f);
                float tx = cx + (float) Math.cos(rad) * (tickR - radius * 0.12f);
                // Labels sit 12% of the radius further in than the ticks. Adding a third of the
                // text size lowers the baseline so the digits look vertically centred on that
                // point.
                float ty = cy + (float) Math.sin(rad) * (tickR - radius * 0.12f)
                        + textPaint.getTextSize() / 3f;
                canvas.drawText(String.valueOf(dbVal), tx, ty, textPaint);
            } else {
                tickPaint.setStrokeWidth(1.5f);
                canvas.drawLine(outerX, outerY, innerX, innerY, tickPaint);
            }
        }

        // 指针
        float needleAngle = (float) Math.toRadians(startAngle + sweepAngle * ratio);
        // The needle ends 16 px inside the arc's inner edge, which is short of the tick marks.
        float needleLen = radius - strokeW / 2f - 16;
        float nx = cx + (float) Math.cos(needleAngle) * needleLen;
        float ny = cy + (float) Math.sin(needleAngle) * needleLen;

        // The colour bands use fixed decibel thresholds (40, 60, 80) on the eased value,
        // independent of minDb and maxDb.
        if (animDb < 40f) {
            needlePaint.setColor(0xFF4CAF50);
        } else if (animDb < 60f) {
            needlePaint.setColor(0xFFFFC107);
        } else if (animDb < 80f) {
            needlePaint.setColor(0xFFFF9800);
        } else {
            needlePaint.setColor(0xFFF44336);
        }
        canvas.drawLine(cx, cy, nx, ny, needlePaint);

        // 中心圆点
        Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(needlePaint.getColor());
        canvas.drawCircle(cx, cy, strokeW * 0.4f, centerPaint);

        Paint centerInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerInner.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, strokeW * 0.2f, centerInner);
    }
}
