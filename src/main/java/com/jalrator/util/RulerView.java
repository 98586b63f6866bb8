/*
 * Draws a horizontal millimetre ruler whose on-screen scale is the display's physical DPI times a
 * user calibration factor kept in SharedPreferences. init reads the stored factor and works out
 * the raw pixels per millimetre before it builds the paints. getPxPerMm combines the two values,
 * and both updateRulerWidth (run while measuring and after setCalibration) and onDraw use that
 * product. The view is sized to hold 300 mm plus padding, so it needs a scrolling parent, and its
 * height comes from the parent.
 */
package com.jalrator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class RulerView extends View {
    private static final String PREFS_NAME = "ruler_prefs";
    private static final String KEY_CALIBRATION = "calibration";

    private Paint bgPaint, tickPaint, majorTickPaint, textPaint, unitPaint;
    /**
     * Raw density before calibration; the 5.0 default only lasts until autoCalibrate replaces it
     * in init.
     */
    private float pxPerMm = 5.0f;
    private float calibrationFactor = 1.0f;
    private int rulerWidthPx = 0;
    /**
     * Fixed ruler length; at 10 px/mm this alone needs 3000 px of width.
     */
    private float totalLengthMm = 300f;

    public RulerView(Context context) { super(context); init(context); }
    public RulerView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context); }

    private void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A factor of 1.0 is used when nothing has been saved yet, which leaves the DPI-based
        // scale unchanged.
        calibrationFactor = prefs.getFloat(KEY_CALIBRATION, 1.0f);

        autoCalibrate(context);

        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#FFF8E1"));
        bgPaint.setStyle(Paint.Style.FILL);

        majorTickPaint = new Paint();
        majorTickPaint.setColor(Color.parseColor("#212121"));
        majorTickPaint.setStrokeWidth(3f);
        majorTickPaint.setStrokeCap(Paint.Cap.ROUND);
        majorTickPaint.setStyle(Paint.Style.STROKE);

        tickPaint = new Paint();
        tickPaint.setColor(Color.parseColor("#757575"));
        tickPaint.setStrokeWidth(1.2f);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#212121"));
        textPaint.setTextSize(spToPx(11));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        unitPaint = new Paint();
        unitPaint.setColor(Color.parseColor("#757575"));
        unitPaint.setTextSize(spToPx(9));
        unitPaint.setAntiAlias(true);
        unitPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Converts dots per inch to pixels per millimetre by dividing by 25.4 mm per inch, so an xdpi
     * of 254 gives 10 px/mm. The horizontal xdpi is preferred because the ticks run along x;
     * densityDpi is the fallback when xdpi is not positive.
     */
    private void autoCalibrate(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.xdpi > 0) {
            pxPerMm = dm.xdpi / 25.4f;
        } else {
            pxPerMm = dm.densityDpi / 25.4f;
        }
    }

    public float getPxPerMm() { return pxPerMm * calibrationFactor; }
    public float getCalibrationFactor() { return calibrationFactor; }

    /**
     * Saves the factor with apply(), which writes asynchronously, then recomputes the minimum
     * width and asks for a redraw so the ticks use the new spacing. The factor is stored as given,
     * with no range check.
     */
    public void setCalibration(float factor) {
        calibrationFactor = factor;
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putFloat(KEY_CALIBRATION, factor).apply();
        updateRulerWidth();
        invalidate();
    }

    /**
     * Width is the ruler length times the calibrated px/mm, plus 40 dp of margin: 300 mm at 10
     * px/mm with factor 1.0 gives 3000 px plus 40 dp.
     */
    public void updateRulerWidth() {
        float effectivePxPerMm = getPxPerMm();
        rulerWidthPx = (int) (totalLengthMm * effectivePxPerMm);
        rulerWidthPx += dpToPx(40);
        setMinimumWidth(rulerWidthPx);
    }

    /**
     * The width measure spec is ignored, so the view always reports the full ruler width; the
     * height is whatever size the parent's spec carries.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateRulerWidth();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(rulerWidthPx, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float pxPerMmVal = getPxPerMm();
        // Left inset of the zero tick; the same amount is kept free on the right when counting
        // millimetres and when drawing the baseline.
        float startX = dpToPx(12);

        canvas.drawRect(0, 0, w, h, bgPaint);

        // 刻度顶部坐标
        float tickBottom = h - dpToPx(2);
        float tickTopMajor = dpToPx(2);
        // Mid and minor ticks start at 28% and 50% of the height, so they are shorter than the
        // major ticks that start near the top; every tick ends at tickBottom.
        float tickTopMid = h * 0.28f;
        float tickTopMinor = h * 0.50f;

        float labelY = dpToPx(13);
        // Counts the millimetres that fit between the insets: w = 3040 px with startX = 24 px at
        // 10 px/mm gives 299 + 1 = 300. The loop also stops once x passes the view's width.
        int maxMm = (int) ((w - startX * 2) / pxPerMmVal) + 1;

        for (int i = 0; i <= maxMm; i++) {
            float x = startX + i * pxPerMmVal;
            if (x > w) break;

            // Every tenth millimetre is a centimetre mark, and millimetres divisible by 5 but not
            // by 10 get the medium tick. So i = 20 takes the major branch with label "2", i = 15
            // the half branch, and i = 13 the minor branch.
            boolean isFive = (i % 10 == 0);
            boolean isHalf = (i % 5 == 0 && !isFive);

            float strokeW;
            float top;
            Paint p;
            if (isFive) {
                p = majorTickPaint;
                strokeW = 2.5f;
                top = tickTopMajor;
            } else if (isHalf) {
                p = tickPaint;
                // Half and minor ticks share tickPaint, so its colour is set on every pass before
                // drawing.
                p.setColor(Color.parseColor("#616161"));
                strokeW = 1.8f;
                top = tickTopMid;
            } else {
                p = tickPaint;
                p.setColor(Color.parseColor("#BDBDBD"));
                strokeW = 1.0f;
                top = tickTopMinor;
            }
            p.setStrokeWidth(strokeW);
            canvas.drawLine(x, top, x, tickBottom, p);

            if (isFive) {
                // Labels show whole centimetres, i / 10, centred on the tick because textPaint
                // uses centre alignment.
                canvas.drawText(String.valueOf(i / 10), x, labelY, textPaint);
            }
        }

        // 底部基准线
        Paint basePaint = new Paint();
        basePaint.setColor(Color.parseColor("#424242"));
        basePaint.setStrokeWidth(2.5f);
        basePaint.setStyle(Paint.Style.STROKE);
        // The baseline runs between the two insets at the same y where every tick ends.
        canvas.drawLine(startX, tickBottom, w - startX, tickBottom, basePaint);

        // "cm" 标签
        canvas.drawText("cm", w - dpToPx(28), labelY, unitPaint);
    }

    /**
     * The cast truncates, so a fractional pixel result is rounded down.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }
}
