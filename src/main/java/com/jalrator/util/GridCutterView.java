/*
 * Shows a source image behind a centred square 3x3 grid, lets the user pan it with one finger and
 * pinch-zoom it between 0.5x and 3x, and cuts out the nine grid cells as separate bitmaps.
 * onSizeChanged fixes the grid geometry, and updateDrawMatrix rebuilds the image transform from
 * that geometry plus the shared pan and zoom state whenever any of them changes. cropNinePieces
 * inverts the same transform to map each cell back into source pixels. Cutting needs both an image
 * and a laid-out grid.
 */
package com.jalrator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 九宫格切图视图
 * 
 * 功能：
 *   1. 显示源图片 + 九宫格线
 *   2. 支持缩放（双指）和平移（单指）
 *   3. 输出裁剪后的 9 张矩形图
 * 
 * 文件存放位置：com/jalrator/util/GridCutterView.java
 */
public class GridCutterView extends View {
	
	private Bitmap sourceBitmap;        // 源图片
	/**
	 * Rebuilt from scratch by updateDrawMatrix and holding only a uniform scale and a translation,
	 * which cropNinePieces relies on.
	 */
	private Matrix drawMatrix = new Matrix();       // 实际绘制用的Matrix（含缩放和平移）
	private Matrix baseMatrix = new Matrix();       // 最近一次计算出的绘制Matrix副本
	/**
	 * Scratch buffer for reading matrix entries in cropNinePieces.
	 */
	private float[] matrixValues = new float[9];
	
	// 九宫格区域
	private int gridStartX, gridStartY;
	/**
	 * An integer third of the shorter view side; it stays zero until onSizeChanged, and until then
	 * cropNinePieces returns null.
	 */
	private int gridSize;               // 每个格子的边长
	
	// 笔刷
	private Paint gridPaint;
	private Paint borderPaint;
	private Paint bgPaint;
	
	// 手势
	private ScaleGestureDetector scaleGestureDetector;
	private float lastTouchX, lastTouchY;
	private boolean isDragging = false;
	private float scaleFactor = 1.0f;
	/**
	 * Screen-pixel offsets applied after the fit and before the zoom.
	 */
	private float panX = 0, panY = 0;     // 累积平移量
	
	public GridCutterView(Context context) {
		super(context);
		init(context);
	}
	
	public GridCutterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GridCutterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		// 九宫格线画笔
		gridPaint = new Paint();
		gridPaint.setColor(0xFFFFFFFF);
		gridPaint.setStrokeWidth(3f);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setAntiAlias(true);
		
		// 边框画笔
		borderPaint = new Paint();
		borderPaint.setColor(Color.parseColor("#FF5252"));
		borderPaint.setStrokeWidth(5f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		
		// 背景遮罩画笔
		bgPaint = new Paint();
		bgPaint.setColor(Color.parseColor("#1A000000"));
		
		// 手势检测
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
	/**
	 * 设置源图片
	 */
	public void setImageBitmap(Bitmap bitmap) {
		this.sourceBitmap = bitmap;
		// A new image starts fitted and centred, with no zoom or pan.
		this.scaleFactor = 1.0f;
		this.panX = 0;
		this.panY = 0;
		updateDrawMatrix();
		invalidate();
	}
	
	/**
	 * 获取源图片
	 */
	public Bitmap getSourceBitmap() {
		return sourceBitmap;
	}
	
	/**
	 * 裁剪九宫格图片
	 * @return 裁剪后的9张图片数组
	 */
	public Bitmap[] cropNinePieces() {
		// Null when no image is set or the view has not been laid out.
		if (sourceBitmap == null || gridSize <= 0) {
			return null;
		}
		
		// 计算源图到九宫格的变换关系
		drawMatrix.getValues(matrixValues);
		// Only scale and translation are read; the uniform scale lets MSCALE_X serve for y as
		// well.
		float scale = matrixValues[Matrix.MSCALE_X];
		float dx = matrixValues[Matrix.MTRANS_X];
		float dy = matrixValues[Matrix.MTRANS_Y];
		
		// 计算裁剪区域（在源图坐标系中）
		Bitmap[] result = new Bitmap[9];
		int index = 0;
		
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// 计算当前格子在画布上的位置
				float gridLeft = gridStartX + col * gridSize;
				float gridTop = gridStartY + row * gridSize;
				
				// 转换到源图坐标
				float srcLeft = (gridLeft - dx) / scale;
				// Inverts the transform: with scale 0.54, dy 480 and gridTop 210, srcTop = (210 −
				// 480) / 0.54 = −500 and srcHeight = 360 / 0.54 ≈ 666.7.
				float srcTop = (gridTop - dy) / scale;
				float srcWidth = gridSize / scale;
				float srcHeight = gridSize / scale;
				
				// 边界钳制
				if (srcLeft < 0) { srcWidth += srcLeft; srcLeft = 0; }
				if (srcTop < 0) { srcHeight += srcTop; srcTop = 0; }
				if (srcLeft + srcWidth > sourceBitmap.getWidth()) {
					srcWidth = sourceBitmap.getWidth() - srcLeft;
				}
				if (srcTop + srcHeight > sourceBitmap.getHeight()) {
					srcHeight = sourceBitmap.getHeight() - srcTop;
				}
				
				// A cell lying fully outside the image leaves its slot null, as does a failed
				// createBitmap, so callers must check all nine entries; truncation to int and
				// Math.max(1, …) keep each region at least one pixel.
				if (srcWidth > 0 && srcHeight > 0 &&
					srcLeft < sourceBitmap.getWidth() &&
					srcTop < sourceBitmap.getHeight()) {
					try {
						result[index] = Bitmap.createBitmap(sourceBitmap,
							Math.max(0, (int) srcLeft),
							Math.max(0, (int) srcTop),
							Math.max(1, (int) srcWidth),
							Math.max(1, (int) srcHeight));
					} catch (Exception e) {
						result[index] = null;
					}
				}
				// Row-major order, so slot i matches the label i+1 drawn in onDraw.
				index++;
			}
		}
		
		return result;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// 计算九宫格区域：居中正方形
		int size = Math.min(w, h);
		// For 1080x1500, gridSize is 360, gridStartX is 0 and gridStartY is (1500 − 1080) / 2 =
		// 210; leftover pixels from the integer division are split on both sides.
		gridSize = size / 3;
		gridStartX = (w - gridSize * 3) / 2;
		gridStartY = (h - gridSize * 3) / 2;
		
		// 重新计算Matrix：让图片适应九宫格区域
		updateDrawMatrix();
	}
	
	private void updateDrawMatrix() {
		if (sourceBitmap == null) return;
		
		drawMatrix.reset();
		
		// 九宫格区域宽高（正方形）
		float gridTotalSize = gridSize * 3f;
		
		// 计算缩放比例：让图片完全放入九宫格区域
		float bmpW = sourceBitmap.getWidth();
		float bmpH = sourceBitmap.getHeight();
		float scaleX = gridTotalSize / bmpW;
		float scaleY = gridTotalSize / bmpH;
		// The smaller ratio fits the whole image: 2000x1000 into a 1080 grid gives 0.54, so
		// 1080x540, centred with a 270-pixel offset from the top of the grid.
		float scale = Math.min(scaleX, scaleY);
		
		// 居中放置
		float translateX = gridStartX + (gridTotalSize - bmpW * scale) / 2;
		float translateY = gridStartY + (gridTotalSize - bmpH * scale) / 2;
		
		drawMatrix.postScale(scale, scale);
		drawMatrix.postTranslate(translateX, translateY);
		
		// 绕九宫格中心缩放
		float centerX = gridStartX + gridTotalSize / 2f;
		// The image is centred, so this pivot is the fitted image centre; adding the pan to it
		// below keeps the panned image centre fixed during zoom and leaves the pan unscaled, so
		// dragging follows the finger at any zoom.
		float centerY = gridStartY + gridTotalSize / 2f;
		
		// 应用平移
		drawMatrix.postTranslate(panX, panY);
		
		// 应用缩放
		drawMatrix.postScale(scaleFactor, scaleFactor, centerX + panX, centerY + panY);
		
		// 记录Matrix副本
		baseMatrix.set(drawMatrix);
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		// 绘制半透明背景遮罩
		canvas.drawRect(0, 0, viewWidth, gridStartY, bgPaint);
		canvas.drawRect(0, gridStartY + gridSize * 3, viewWidth, viewHeight, bgPaint);
		canvas.drawRect(0, gridStartY, gridStartX, gridStartY + gridSize * 3, bgPaint);
		canvas.drawRect(gridStartX + gridSize * 3, gridStartY,
			viewWidth, gridStartY + gridSize * 3, bgPaint);
		
		// 绘制图片（裁剪到九宫格区域）
		canvas.save();
		// The image is only visible inside the grid square, whatever the zoom or pan.
		canvas.clipRect(gridStartX, gridStartY,
			gridStartX + gridSize * 3, gridStartY + gridSize * 3);
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, drawMatrix, null);
		}
		canvas.restore();
		
		// 绘制网格线
		for (int i = 1; i < 3; i++) {
			// 竖线
			float vx = gridStartX + i * gridSize;
			canvas.drawLine(vx, gridStartY, vx, gridStartY + gridSize * 3, gridPaint);
			// 横线
			float hy = gridStartY + i * gridSize;
			canvas.drawLine(gridStartX, hy, gridStartX + gridSize * 3, hy, gridPaint);
		}
		
		// 绘制外边框
		canvas.drawRect(new RectF(gridStartX, gridStartY,
			gridStartX + gridSize * 3, gridStartY + gridSize * 3), borderPaint);
		
		// 绘制序号标记
		Paint numberPaint = new Paint();
		numberPaint.setColor(Color.parseColor("#80FFFFFF"));
		// Label size and the baseline nudge below scale with the cell, at 12% and 4% of its side.
		numberPaint.setTextSize(gridSize * 0.12f);
		numberPaint.setAntiAlias(true);
		numberPaint.setTextAlign(Paint.Align.CENTER);
		numberPaint.setFakeBoldText(true);
		
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				float tx = gridStartX + col * gridSize + gridSize / 2f;
				float ty = gridStartY + row * gridSize + gridSize / 2f + gridSize * 0.04f;
				canvas.drawText(String.valueOf(row * 3 + col + 1), tx, ty, numberPaint);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the scale detector first, so isInProgress below reflects the current
		// pinch.
		scaleGestureDetector.onTouchEvent(event);
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				isDragging = true;
				break;
			
			case MotionEvent.ACTION_MOVE:
				// Panning pauses while a pinch is in progress, so the two gestures do not both
				// move the image.
				if (isDragging && !scaleGestureDetector.isInProgress()) {
					float dx = event.getX() - lastTouchX;
					float dy = event.getY() - lastTouchY;
					panX += dx;
					panY += dy;
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					updateDrawMatrix();
				}
				break;
			
			case MotionEvent.ACTION_POINTER_UP: {
				// Continue from the pointer that will be index 0 after this one lifts.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastTouchX = event.getX(remaining);
				lastTouchY = event.getY(remaining);
				break;
			}
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				break;
		}
		
		// Always consumes events so the view keeps receiving the rest of each gesture.
		return true;
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			scaleFactor *= detector.getScaleFactor();
			// Cumulative zoom is clamped to 0.5–3: 2.8 × 1.2 = 3.36 becomes 3.0.
			scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 3.0f));
			updateDrawMatrix();
			return true;
		}
	}
}
