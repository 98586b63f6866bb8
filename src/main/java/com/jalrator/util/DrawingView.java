/*
 * Lets the user draw freehand strokes with a finger over a solid colour or a scaled background
 * image, and exports the result as one bitmap. Each finished stroke is stored as a path with a
 * snapshot of its paint, and is also painted once into an offscreen transparent bitmap. Undo and
 * redo move entries between two lists and then replay every remaining stroke into that bitmap.
 * Each frame is composed from the background colour, then the background image, then the stroke
 * bitmap plus the stroke in progress. The offscreen bitmap exists only after the first
 * onSizeChanged with a non-zero size.
 */
package com.jalrator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手绘画布视图
 *
 * 能力：
 *   1. 画笔/橡皮擦动态大小设置，撤销/重做
 *   2. 背景图缩放至全屏 + 透明度调整
 *   3. 导出含背景与笔迹的位图
 *
 * 文件存放位置：com/jalrator/util/DrawingView.java
 */
public class DrawingView extends View {
	
	// ===== 画布层 =====
	private Canvas drawCanvas;       // 绘制画布（用于实际绘图）
	/**
	 * Holds only committed strokes on a transparent base; eraser strokes clear its pixels, so
	 * whatever background lies beneath shows through, both on screen and in getBitmap.
	 */
	private Bitmap drawBitmap;       // 绘制内容的 Bitmap（透明背景）
	
	// ===== 画笔层 =====
	private Paint bitmapPaint;       // 绘制 Bitmap 的画笔
	/**
	 * Live paint for the stroke in progress; its width and eraser settings are copied into each
	 * stroke when the finger lifts.
	 */
	private Paint drawPaint;         // 绘制笔迹的画笔
	private Path currentPath;        // 当前正在绘制的路径
	
	// ===== 笔迹操作队列 =====
	private final List<StrokeAction> strokeList = new ArrayList<>();
	/**
	 * Used as a stack: undo pushes the last stroke here, redo pops it back, and any new stroke
	 * empties it.
	 */
	private final List<StrokeAction> redoList = new ArrayList<>();
	
	// ===== 触摸状态 =====
	private float lastTouchX, lastTouchY;
	/**
	 * Minimum movement in pixels, on either axis, before a move event extends the path; smaller
	 * moves are ignored, which also damps jitter.
	 */
	private static final float TOUCH_TOLERANCE = 4f;
	
	// ===== 状态 =====
	private int brushSize = 5;
	private boolean isEraserMode = false;
	/**
	 * Painted first in every frame and export; it becomes transparent while a background image is
	 * active.
	 */
	private int bgColor = Color.WHITE;
	
	/** 背景图原始 Bitmap（用于重新缩放） */
	private Bitmap bgOriginalBitmap = null;
	/** 背景图缩放后的 Bitmap */
	private Bitmap bgScaledBitmap = null;
	/** 背景图透明度 (0~255) */
	private int bgImageAlpha = 255;
	/** 是否使用背景图 */
	private boolean hasBgImage = false;
	
	/**
	 * Called after each completed stroke, once it is recorded and committed, so a caller can for
	 * example refresh canUndo().
	 */
	private OnStrokeListener strokeListener;
	public interface OnStrokeListener {
		void onStrokeCompleted();
	}
	public void setOnStrokeListener(OnStrokeListener listener) {
		this.strokeListener = listener;
	}
	
	public DrawingView(Context context) { super(context); init(); }
	public DrawingView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
	public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }
	
	private void init() {
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setDither(true);
		drawPaint.setColor(Color.BLACK);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setStrokeWidth(brushSize);
		currentPath = new Path();
		// The view's own background stays transparent because onDraw paints bgColor itself.
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		// Recreated on every size change with its old contents discarded; redrawAll then replays
		// the recorded strokes at their original coordinates, so parts outside the new size are
		// cut off.
		drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(drawBitmap);
		
		// 如果已有背景图，重新缩放
		if (bgOriginalBitmap != null) {
			// Covers a background image that was set before the view had a size.
			createScaledBg(w, h);
		}
		redrawAll();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 背景色
		canvas.drawColor(bgColor);
		
		// 背景图层
		if (hasBgImage && bgScaledBitmap != null && !bgScaledBitmap.isRecycled()) {
			// The alpha applies only to the background image and is reset so the stroke bitmap
			// below is drawn opaque.
			bitmapPaint.setAlpha(bgImageAlpha);
			canvas.drawBitmap(bgScaledBitmap, 0, 0, bitmapPaint);
			bitmapPaint.setAlpha(255);
		}
		
		// 已绘制的 Bitmap 层
		// The stroke layer and the live path share an offscreen layer, so eraser clearing only
		// affects strokes.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		if (drawBitmap != null && !drawBitmap.isRecycled()) {
			canvas.drawBitmap(drawBitmap, 0, 0, bitmapPaint);
		}
		
		// 当前正在绘制的路径
		canvas.drawPath(currentPath, drawPaint);
		// The layer, with any holes cut by a live eraser path, is blended over the background
		// colour and image only here.
		canvas.restoreToCount(layer);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A fresh Path for each stroke, because the previous one is now owned by its
				// StrokeAction.
				currentPath = new Path();
				currentPath.moveTo(x, y);
				lastTouchX = x;
				lastTouchY = y;
				invalidate();
				return true;
			
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(x - lastTouchX);
				float dy = Math.abs(y - lastTouchY);
				// Curves through the midpoint with the last point as control: from (10,10) a move
				// to (16,12) gives dx 6 ≥ 4, so quadTo(10,10, 13,11).
				if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
					currentPath.quadTo(lastTouchX, lastTouchY, (x + lastTouchX) / 2, (y + lastTouchY) / 2);
					lastTouchX = x;
					lastTouchY = y;
				}
				invalidate();
				return true;
			
			case MotionEvent.ACTION_UP:
				// The midpoint curves stop short of the last accepted point, so the path is closed
				// off there.
				currentPath.lineTo(lastTouchX, lastTouchY);
				// A copy, so later brush or eraser changes leave recorded strokes unchanged;
				// eraser width is three times the brush size, e.g. 5 gives 15.
				Paint savedPaint = new Paint(drawPaint);
				savedPaint.setStrokeWidth(isEraserMode ? brushSize * 3 : brushSize);
				savedPaint.setXfermode(isEraserMode ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
				savedPaint.setAntiAlias(!isEraserMode);
				
				strokeList.add(new StrokeAction(currentPath, savedPaint));
				// A new stroke discards the redo history.
				redoList.clear();
				
				// Before the first layout there is no canvas; the stroke is still recorded and
				// appears once onSizeChanged replays the list.
				if (drawCanvas != null) {
					drawCanvas.drawPath(currentPath, savedPaint);
				}
				
				currentPath = new Path();
				invalidate();
				if (strokeListener != null) {
					strokeListener.onStrokeCompleted();
				}
				return true;
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Rebuilds the stroke bitmap from scratch in list order; the order matters because an eraser
	 * stroke only clears what was drawn before it.
	 */
	private void redrawAll() {
		if (drawCanvas == null || drawBitmap == null) {
			return;
		}
		drawBitmap.eraseColor(Color.TRANSPARENT);
		for (StrokeAction action : strokeList) {
			drawCanvas.drawPath(action.path, action.paint);
		}
		invalidate();
	}
	
	/**
	 * Each undo or redo replays all remaining strokes, so the cost grows with the number of
	 * strokes.
	 */
	public void undo() {
		if (strokeList.isEmpty()) {
			return;
		}
		StrokeAction last = strokeList.remove(strokeList.size() - 1);
		redoList.add(last);
		redrawAll();
	}
	
	public void redo() {
		if (redoList.isEmpty()) {
			return;
		}
		StrokeAction action = redoList.remove(redoList.size() - 1);
		strokeList.add(action);
		redrawAll();
	}
	
	public void setBrushSize(int size) {
		this.brushSize = size;
		// Eraser mode keeps its three-times width, so the live preview matches the width the
		// stroke is saved with.
		drawPaint.setStrokeWidth(isEraserMode ? size * 3 : size);
	}
	
	public void setEraserMode(boolean enabled) {
		// Changes the live paint and every stroke that finishes afterwards; recorded strokes keep
		// their own paint copies.
		this.isEraserMode = enabled;
		if (enabled) {
			drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			drawPaint.setStrokeWidth(brushSize * 3);
			drawPaint.setAntiAlias(false);
		} else {
			drawPaint.setXfermode(null);
			drawPaint.setStrokeWidth(brushSize);
			drawPaint.setAntiAlias(true);
		}
	}
	
	public boolean canUndo() { return !strokeList.isEmpty(); }
	public boolean canRedo() { return !redoList.isEmpty(); }
	public boolean isEmpty() { return strokeList.isEmpty(); }
	
	/**
	 * Both lists are emptied, so a clear cannot be undone; the background is left as it is.
	 */
	public void clearCanvas() {
		strokeList.clear();
		redoList.clear();
		currentPath = new Path();
		if (drawBitmap != null && !drawBitmap.isRecycled()) {
			drawBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}
	
	// ===== 背景图设置 =====
	
	/**
	 * 设置背景图（会自动缩放至全屏）
	 * @param bitmap 原始位图
	 * @param alpha 透明度 0~255
	 */
	public void setBackgroundImage(Bitmap bitmap, int alpha) {
		// The view takes ownership of the passed bitmap: the previous image is recycled unless the
		// same object is passed again, and later background calls recycle this one.
		if (bgOriginalBitmap != null && bgOriginalBitmap != bitmap) {
			bgOriginalBitmap.recycle();
		}
		if (bgScaledBitmap != null) {
			bgScaledBitmap.recycle();
			bgScaledBitmap = null;
		}
		bgOriginalBitmap = bitmap;
		bgImageAlpha = alpha;
		hasBgImage = true;
		// Transparent, so the faded image shows over whatever lies behind the view rather than
		// over a colour.
		bgColor = Color.TRANSPARENT;
		
		// Without a size yet, scaling waits for onSizeChanged.
		if (getWidth() > 0 && getHeight() > 0) {
			createScaledBg(getWidth(), getHeight());
		}
		invalidate();
	}
	
	/**
	 * 设置背景图透明度 (0~255)
	 */
	public void setBackgroundAlpha(int alpha) {
		// No rescale is needed, because onDraw and getBitmap read the alpha on each use.
		this.bgImageAlpha = alpha;
		invalidate();
	}
	
	/**
	 * 切换为纯色背景
	 */
	public void setBackgroundFillColor(int color) {
		// Recycles the image given to setBackgroundImage; unlike clearBackground, bgImageAlpha is
		// kept.
		if (bgOriginalBitmap != null) { bgOriginalBitmap.recycle(); bgOriginalBitmap = null; }
		if (bgScaledBitmap != null) { bgScaledBitmap.recycle(); bgScaledBitmap = null; }
		hasBgImage = false;
		bgColor = color;
		invalidate();
	}
	
	/**
	 * 清除背景（恢复白色）
	 */
	public void clearBackground() {
		if (bgOriginalBitmap != null) { bgOriginalBitmap.recycle(); bgOriginalBitmap = null; }
		if (bgScaledBitmap != null) { bgScaledBitmap.recycle(); bgScaledBitmap = null; }
		hasBgImage = false;
		bgColor = Color.WHITE;
		bgImageAlpha = 255;
		invalidate();
	}
	
	/** 缩放背景图至满屏 */
	private void createScaledBg(int viewW, int viewH) {
		if (bgOriginalBitmap == null || bgOriginalBitmap.isRecycled()) {
			return;
		}
		
		// 计算缩放比例，保持宽高比，填满全屏（类似 CENTER_CROP）
		float scaleX = (float) viewW / bgOriginalBitmap.getWidth();
		float scaleY = (float) viewH / bgOriginalBitmap.getHeight();
		// The larger ratio covers both sides: a 1000x1000 image in a 1080x1920 view gives
		// max(1.08, 1.92) = 1.92, so 1920x1920, drawn from the top-left with the extra width past
		// the right edge.
		float scale = Math.max(scaleX, scaleY);
		
		int scaledW = Math.round(bgOriginalBitmap.getWidth() * scale);
		int scaledH = Math.round(bgOriginalBitmap.getHeight() * scale);
		
		bgScaledBitmap = Bitmap.createScaledBitmap(bgOriginalBitmap, scaledW, scaledH, true);
	}
	
	// ===== 导出位图 =====
	
	/**
	 * 导出完整画布（含背景图+笔迹）为 Bitmap
	 */
	public Bitmap getBitmap() {
		// Null before the first layout; otherwise the export has the view size from the last size
		// change.
		if (drawBitmap == null) {
			return null;
		}
		
		// Newly allocated on each call and not kept by the view.
		Bitmap result = Bitmap.createBitmap(drawBitmap.getWidth(), drawBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(result);
		
		// 背景
		c.drawColor(bgColor);
		if (hasBgImage && bgScaledBitmap != null && !bgScaledBitmap.isRecycled()) {
			Paint p = new Paint();
			p.setAlpha(bgImageAlpha);
			c.drawBitmap(bgScaledBitmap, 0, 0, p);
		}
		
		// 笔迹
		c.drawBitmap(drawBitmap, 0, 0, null);
		
		// Only committed strokes are included, not the one in progress; erased pixels show the
		// background drawn beneath them.
		return result;
	}
	
	/**
	 * One recorded stroke: its path and the paint snapshot taken when it finished, replayed as is
	 * by redrawAll.
	 */
	private static class StrokeAction {
		Path path;
		Paint paint;
		StrokeAction(Path path, Paint paint) {
			this.path = path;
			this.paint = paint;
		}
	}
}
