/*
 * Draws a compass face with a fixed outer degree dial and an inner direction ring and needles that
 * turn opposite the current azimuth. The heading is shown above the dial and the pitch below it.
 * Colors come from a light or a dark palette, chosen from the system night-mode flag that init
 * reads once; nothing changes isNightMode afterwards. setAzimuth and setOrientation only store
 * values and invalidate. onDraw recomputes all geometry from the view size on every frame and
 * reconfigures shared paints such as tickPaint, cardinalPaint and bezelPaint per element, so each
 * step sets what it needs before drawing.
 */
package com.jalrator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 罗盘视图
 *
 * 1. 跟随系统白天/夜间模式切换配色
 * 2. 外圈固定刻度盘：每 30° 主刻度，10°/5° 子刻度，主方位高亮
 * 3. 内圈方向环与指针随方位角旋转
 * 4. 表盘上方显示度数与方向名，下方显示倾角
 */
public class CompassView extends View {

    private Paint bgPaint;           // 背景渐变
    private Paint cardinalPaint;     // 四个主方位文字
    private Paint textPaint;         // 刻度文字
    private Paint tickPaint;         // 刻度线
    private Paint ringPaint;         // 外环
    private Paint bezelPaint;        // 外圈高光
    private Paint needlePaint;       // 北向指针（红色）
    private Paint needleSouthPaint;  // 南向指针
    private Paint degreePaint;       // 度数文字
    private Paint centerPaint;       // 中心装饰

    /**
     * Degrees, used as given with no wrapping. The three angle fields are written only by the two
     * setters.
     */
    private float azimuth = 0f;      // 当前方位角
    private float pitch = 0f;        // 俯仰角
    private float roll = 0f;         // 横滚角

    // 当前主题模式
    private boolean isNightMode = false;

    // ===== 白天模式配色 =====
    private static final int BG_LIGHT = 0xFFF5F5F5;             // 浅灰白背景
    private static final int RING_LIGHT = 0xFFE0E0E0;           // 浅色外环
    private static final int TEXT_COLOR_LIGHT = 0xFF37474F;     // 深灰文字（白天低对比）
    private static final int CARDINAL_COLOR = 0xFFFF5252;        // 方向文字：红色
    private static final int RING_DARK = 0xFF2C2C44;             // 夜间外环
    private static final int BG_DARK = 0xFF1A1A2E;               // 夜间背景
    private static final int TEXT_COLOR_DARK = 0xFFECEFF1;       // 夜间文字（高对比）

    public CompassView(Context context) {
        super(context);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // === 检测系统深色模式 ===
        int nightModeFlags = context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // Read once at construction, so the paints built below and every color choice in onDraw
        // follow the mode that was active then.
        isNightMode = (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES);

        // === 根据模式选择配色 ===
        int ringColor = isNightMode ? RING_DARK : RING_LIGHT;

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        cardinalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This size is replaced per label in onDraw with 16 or 12 sp.
        cardinalPaint.setTextSize(spToPx(18));
        cardinalPaint.setTypeface(Typeface.DEFAULT_BOLD);
        cardinalPaint.setTextAlign(Paint.Align.CENTER);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(spToPx(11));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ringColor);
        ringPaint.setStrokeWidth(dpToPx(2));

        bezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bezelPaint.setStyle(Paint.Style.STROKE);
        bezelPaint.setColor(isNightMode ? 0xFF3D3D5C : 0xFFBDBDBD);
        bezelPaint.setStrokeWidth(dpToPx(3));

        // 北向指针（红色菱形）
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setColor(0xFFFF1744);

        // 南向指针
        needleSouthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleSouthPaint.setStyle(Paint.Style.FILL);
        needleSouthPaint.setColor(0xFF757575);

        degreePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        degreePaint.setTextSize(spToPx(28));
        degreePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        degreePaint.setTextAlign(Paint.Align.CENTER);
        // The ascent of this paint also limits the dial radius in onDraw, so changing its size
        // moves the dial.
        degreePaint.setColor(isNightMode ? 0xFFFFFFFF : 0xFF212121);
    }

    public void setAzimuth(float azimuth) {
        // Leaves pitch and roll unchanged; only the heading is replaced.
        this.azimuth = azimuth;
        invalidate();
    }

    public void setOrientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int cx = w / 2;
        int cy = h / 2;
        // The 0.82 factor leaves room for the bezel rings at radius + 6 dp and + 10 dp, and the
        // radius is further limited so the text above and below fits within the view height.
        // Example: a 1080x1600 view gives cx 540, cy 800 and radius 442.8.
        float radius = Math.min(Math.min(cx, cy) * 0.82f,
                Math.max(1f, cy - dpToPx(20) - dpToPx(24) + degreePaint.ascent()));

        // 根据模式选择颜色
        int textColor = isNightMode ? TEXT_COLOR_DARK : TEXT_COLOR_LIGHT;
        int ringColor = isNightMode ? RING_DARK : RING_LIGHT;

        // ====== 0. 背景 ======
        if (isNightMode) {
            // 夜间模式：深色径向渐变
            Paint bgGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Only a circle 1.3 times the dial radius is filled, with gradient stops at 0, 70% and
            // 100% of it; outside that circle the view shows whatever lies behind it. Both
            // branches share this geometry and differ only in colors.
            float bgRadius = radius * 1.3f;
            RadialGradient bgGrad = new RadialGradient(
                    cx, cy, bgRadius,
                    new int[]{0xFF2C2C44, 0xFF1A1A2E, 0xFF0D0D1A},
                    new float[]{0f, 0.7f, 1f},
                    Shader.TileMode.CLAMP
            );
            bgGradientPaint.setShader(bgGrad);
            canvas.drawCircle(cx, cy, bgRadius, bgGradientPaint);
        } else {
            // 白天模式：浅色径向渐变
            Paint bgGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float bgRadius = radius * 1.3f;
            RadialGradient bgGrad = new RadialGradient(
                    cx, cy, bgRadius,
                    new int[]{0xFFFAFAFA, 0xFFEEEEEE, 0xFFE0E0E0},
                    new float[]{0f, 0.7f, 1f},
                    Shader.TileMode.CLAMP
            );
            bgGradientPaint.setShader(bgGrad);
            canvas.drawCircle(cx, cy, bgRadius, bgGradientPaint);
        }

        // ====== 0.1 外圈高光 ======
        bezelPaint.setStyle(Paint.Style.STROKE);
        bezelPaint.setStrokeWidth(dpToPx(3));
        bezelPaint.setColor(isNightMode ? 0xFF3D3D5C : 0xFFBDBDBD);
        canvas.drawCircle(cx, cy, radius + dpToPx(6), bezelPaint);

        bezelPaint.setStrokeWidth(dpToPx(1.5f));
        bezelPaint.setColor(isNightMode ? 0xFF555577 : 0xFFCFCFCF);
        canvas.drawCircle(cx, cy, radius + dpToPx(10), bezelPaint);

        // ====== 1. 外圈固定刻度盘 ======
        {
            // All ticks start at 0.92r and run inward; major ticks are the longest. For example, r
            // = 442.8 puts the outer end at about 407.4 and a major tick's inner end at about
            // 354.2.
            float dialTickOuter = radius * 0.92f;
            float dialTickMajor = radius * 0.80f;
            float dialTickMinor = radius * 0.85f;
            float dialTickTiny = radius * 0.88f;

            for (int i = 0; i < 360; i++) {
                int angle = i;
                // Subtracting 90 puts 0 degrees at the top. Screen y grows downward, so angles
                // advance clockwise and 90 lands on the right.
                float rad = (float) Math.toRadians(angle - 90);
                float dx = (float) Math.cos(rad);
                float dy = (float) Math.sin(rad);
                float ox = cx + dialTickOuter * dx;
                float oy = cy + dialTickOuter * dy;

                // Branch order matters: multiples of 30 take the major style, other multiples of
                // 10 the minor style, and other multiples of 5 the tiny style. The remaining 288
                // degrees draw nothing.
                if (angle % 30 == 0) {
                    // 主刻度 (每 30°)
                    float ix = cx + dialTickMajor * dx;
                    float iy = cy + dialTickMajor * dy;

                    tickPaint.setStrokeWidth(dpToPx(2.5f));
                    tickPaint.setColor(angle % 90 == 0 ? 0xFFFF1744 : textColor);
                    canvas.drawLine(ox, oy, ix, iy, tickPaint);

                    // 方位文字
                    String label;
                    switch (angle) {
                        case 0:   label = "N"; break;
                        case 90:  label = "E"; break;
                        case 180: label = "S"; break;
                        case 270: label = "W"; break;
                        default:  label = String.valueOf(angle); break;
                    }

                    // The label sits 14 dp inside the major tick's inner end. The baseline is then
                    // moved 5 dp down so the text is not drawn entirely above that point.
                    float labelR = dialTickMajor - dpToPx(14);
                    float tx = cx + labelR * dx;
                    float ty = cy + labelR * dy;

                    cardinalPaint.setColor(angle % 90 == 0 ? 0xFFFF1744 : textColor);
                    // The size is set on every label, since the four cardinal letters and the
                    // numeric labels alternate.
                    cardinalPaint.setTextSize(spToPx(angle % 90 == 0 ? 16 : 12));
                    canvas.drawText(label, tx, ty + dpToPx(5), cardinalPaint);

                } else if (angle % 10 == 0) {
                    // 10° 子刻度
                    tickPaint.setStrokeWidth(dpToPx(1.5f));
                    tickPaint.setColor(textColor);
                    float ix = cx + dialTickMinor * dx;
                    float iy = cy + dialTickMinor * dy;
                    canvas.drawLine(ox, oy, ix, iy, tickPaint);

                } else if (angle % 5 == 0) {
                    // 5° 微刻度
                    tickPaint.setStrokeWidth(dpToPx(0.8f));
                    // Same color as the other ticks at alpha 120 of 255, roughly 47% opacity.
                    tickPaint.setColor(Color.argb(120, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
                    float ix = cx + dialTickTiny * dx;
                    float iy = cy + dialTickTiny * dy;
                    canvas.drawLine(ox, oy, ix, iy, tickPaint);
                }
            }
        }

        // ====== 2. 内圈方向环（随方位角旋转） ======
        canvas.save();
        // A positive canvas rotation is clockwise, so -azimuth moves the ring's top (north) mark
        // to screen angle -azimuth; for example, azimuth 90 points it to the left. Everything
        // drawn up to the restore below, the needles included, turns with it.
        canvas.rotate(-azimuth, cx, cy);

        {
            ringPaint.setColor(ringColor);
            ringPaint.setStrokeWidth(dpToPx(2));
            canvas.drawCircle(cx, cy, radius * 0.72f, ringPaint);

            float innerTickOuter = radius * 0.68f;
            float innerTickInner = radius * 0.2f;

            // Twelve spokes run from 0.2r to 0.68r, just inside the ring at 0.72r. The four at
            // multiples of 90 are thicker and red.
            for (int i = 0; i < 360; i += 30) {
                float rad = (float) Math.toRadians(i - 90);
                float dx = (float) Math.cos(rad);
                float dy = (float) Math.sin(rad);

                float ox = cx + innerTickOuter * dx;
                float oy = cy + innerTickOuter * dy;

                if (i % 90 == 0) {
                    tickPaint.setStrokeWidth(dpToPx(3));
                    tickPaint.setColor(0xFFFF1744);
                } else {
                    tickPaint.setStrokeWidth(dpToPx(1.5f));
                    tickPaint.setColor(textColor);
                }

                float ix = cx + innerTickInner * dx;
                float iy = cy + innerTickInner * dy;
                canvas.drawLine(ix, iy, ox, oy, tickPaint);
            }

            // 中心装饰
            Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setStyle(Paint.Style.FILL);
            int centerColor = isNightMode ? 0xFF444466 : 0xFFB0BEC5;
            // The disc covers the inner ends of the spokes; it stays solid white out to 30% of its
            // radius, then fades to the mode color.
            RadialGradient centerGrad = new RadialGradient(
                    cx, cy, radius * 0.2f,
                    new int[]{0xFFFFFFFF, centerColor},
                    new float[]{0.3f, 1f},
                    Shader.TileMode.CLAMP
            );
            dotPaint.setShader(centerGrad);
            canvas.drawCircle(cx, cy, radius * 0.2f, dotPaint);
        }

        {
            // 北向指针（红色菱形）
            Path needlePath = new Path();
            // The diamond's tip is 0.6r above the center, its sides are 8 dp out, and its tail is
            // 4 dp below the center. The shader is rebuilt each frame because its endpoints depend
            // on the radius.
            float nLen = radius * 0.6f;
            float nWidth = dpToPx(8);
            needlePath.moveTo(cx, cy - nLen);
            needlePath.lineTo(cx - nWidth, cy);
            needlePath.lineTo(cx, cy + dpToPx(4));
            needlePath.lineTo(cx + nWidth, cy);
            needlePath.close();

            needlePaint.setShader(new LinearGradient(
                    cx, cy - nLen, cx, cy,
                    new int[]{0xFFFF5252, 0xFFB71C1C},
                    null, Shader.TileMode.CLAMP
            ));
            canvas.drawPath(needlePath, needlePaint);

            // 南指针
            Path southPath = new Path();
            // The south diamond is shorter (0.55r) and narrower (6 dp). It is drawn after the
            // north one, so it overlaps it in the 4 dp around the center.
            float sLen = radius * 0.55f;
            float sWidth = dpToPx(6);
            southPath.moveTo(cx, cy + sLen);
            southPath.lineTo(cx - sWidth, cy);
            southPath.lineTo(cx, cy - dpToPx(4));
            southPath.lineTo(cx + sWidth, cy);
            southPath.close();

            needleSouthPaint.setShader(new LinearGradient(
                    cx, cy, cx, cy + sLen,
                    new int[]{0xFF9E9E9E, 0xFF424242},
                    null, Shader.TileMode.CLAMP
            ));
            canvas.drawPath(southPath, needleSouthPaint);

            // 中心点
            Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(0xFFFF1744);
            // Drawn last so the red and white hub sits on top of both needles.
            canvas.drawCircle(cx, cy, dpToPx(5), dotPaint);
            dotPaint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, dpToPx(2.5f), dotPaint);
        }

        // Ends the rotation, so the text below stays upright.
        canvas.restore();

        // ====== 3. 信息区：度数与方向在表盘上方，倾角在下方 ======
        {
            // The text is placed from the dial radius, not the view top. The direction line sits
            // 20 dp above the dial, and the 28 sp degree line 24 dp above that.
            float infoY = cy - radius - dpToPx(20) - dpToPx(24);

            // 度数
            String deg = String.format("%.0f°", azimuth);
            degreePaint.setColor(isNightMode ? 0xFFFFFFFF : 0xFF212121);
            // %.0f rounds with the default locale, so 359.6 shows as "360°". The glyph top is
            // infoY + ascent, which the radius limit in onDraw keeps at or below the view's top
            // edge, with the radius kept at least 1.
            canvas.drawText(deg, cx, infoY, degreePaint);

            // 方向
            String dir = getDirection(azimuth);
            // The label uses the unrounded azimuth, and its baseline, infoY + 24 dp, lies 20 dp
            // above the dial edge.
            Paint dirPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dirPaint.setTextSize(spToPx(14));
            dirPaint.setTypeface(Typeface.DEFAULT_BOLD);
            dirPaint.setTextAlign(Paint.Align.CENTER);
            dirPaint.setColor(CARDINAL_COLOR);
            canvas.drawText(dir, cx, infoY + dpToPx(24), dirPaint);

            // 俯仰角
            Paint pitchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pitchPaint.setTextSize(spToPx(10));
            pitchPaint.setColor(isNightMode ? 0xFF78909C : 0xFF90A4AE);
            pitchPaint.setTextAlign(Paint.Align.CENTER);
            String pitchStr = String.format("倾角 %.0f°", pitch);
            // The baseline sits 32 dp below the dial's bottom edge, beyond the outer bezel ring at
            // radius + 10 dp. The value is rounded to whole degrees.
            canvas.drawText(pitchStr, cx, cy + radius + dpToPx(32), pitchPaint);
        }
    }

    private String getDirection(float azimuth) {
        // Sixteen sectors, each 22.5 degrees wide, centered on the compass points. This first test
        // wraps around 0, so negative values and anything from 348.75 up, including 360 or more,
        // give north. For example, 200 is below 213.75 and returns SSW.
        if (azimuth < 11.25 || azimuth >= 348.75) {
            return "北 N";
        } else if (azimuth < 33.75) {
            return "北东北 NNE";
        } else if (azimuth < 56.25) {
            return "东北 NE";
        } else if (azimuth < 78.75) {
            return "东东北 ENE";
        } else if (azimuth < 101.25) {
            return "东 E";
        } else if (azimuth < 123.75) {
            return "东东南 ESE";
        } else if (azimuth < 146.25) {
            return "东南 SE";
        } else if (azimuth < 168.75) {
            return "南东南 SSE";
        } else if (azimuth < 191.25) {
            return "南 S";
        } else if (azimuth < 213.75) {
            return "南西南 SSW";
        } else if (azimuth < 236.25) {
            return "西南 SW";
        } else if (azimuth < 258.75) {
            return "西西南 WSW";
        } else if (azimuth < 281.25) {
            return "西 W";
        } else if (azimuth < 303.75) {
            return "西西北 WNW";
        } else if (azimuth < 326.25) {
            return "西北 NW";
        } else {
            return "北西北 NNW";
        }
    }

    private int dpToPx(float dp) {
        // Truncates toward zero instead of rounding; for example, 2.5 dp at density 2.75 gives
        // 6.875, which becomes 6.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private float spToPx(int sp) {
        // Returns an unrounded float; the sp unit also follows the user's font scale setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics());
    }
}
