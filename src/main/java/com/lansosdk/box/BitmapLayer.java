/*
 * Draws a Bitmap as an OpenGL texture layer, with sub-layers drawn on top of it. initLayer must
 * run first. It uploads the bitmap, sets an orthographic projection the size of the layer, centers
 * the filter and shrinks the bitmap to fit, then creates the SubLayerManager and wakes any
 * waitFrame caller. switchBitmap only records the new bitmap under bitmapLock. updateTexture, on
 * the drawing thread, replaces the texture and refits before binding it and passing it to the
 * sub-layers. drawFrame draws the main image and then the sub-layers.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;


public class BitmapLayer extends Layer {
	private int bitmapWidth, bitmapHeight;

	private int textureId;

	private Bitmap bitmap;
	private SubLayerManager subLayerManager;
	/**
	 * Set by switchBitmap on any thread and consumed by updateTexture, both under bitmapLock.
	 */
	private boolean bitmapChanged;

	private final FullRectFilter fullRect = new FullRectFilter(DrawTarget.RECTANGLE);

	private final Object frameLock = new Object();
	private float[] mvpMatrix = new float[16];
	private boolean usePremultiply = false;
	private volatile boolean frameAvailable = false;
	/**
	 * Makes the projection and first fit happen only on the first initLayer with a positive size.
	 */
	private boolean sizeInitialized = false;

	private boolean useSmoothing = true;

	private Object bitmapLock = new Object();

	public BitmapLayer(Bitmap bitmap, int width, int height, b.a.a.a.a.x sharedContext,
			DrawPadUpdateMode updateMode) {
		super(width, height, sharedContext, updateMode);

		this.bitmap = bitmap;
		this.bitmapWidth = bitmap.getWidth();
		this.bitmapHeight = bitmap.getHeight();
		this.usePremultiply = false;
	}

	public BitmapLayer(Bitmap bitmap, boolean premultiply, int width, int height,
			b.a.a.a.a.x sharedContext, DrawPadUpdateMode updateMode) {
		super(width, height, sharedContext, updateMode);

		this.bitmap = bitmap;
		this.bitmapWidth = bitmap.getWidth();
		this.bitmapHeight = bitmap.getHeight();
		this.usePremultiply = premultiply;
	}

	private void fitBitmapToLayer() {
		int bWidth = bitmapWidth;
		int bHeight = bitmapHeight;
		int vWidth = width;
		int vHeight = height;

		float scaled_x = bWidth;
		float scaled_y = bHeight;

		// The bitmap is shrunk only when its area exceeds the layer's, by setting its longer side
		// to the layer's matching side; smaller bitmaps keep their size. A 1920x1080 bitmap in a
		// 720x1280 layer has 2,073,600 > 921,600 pixels, so it becomes 720 x 405.
		if ((bWidth * bHeight) > (vWidth * vHeight)) {
			if (bWidth > bHeight) {
				scaled_x = vWidth;
				scaled_y = scaled_y * scaled_x / bWidth;
			} else {
				scaled_y = vHeight;
				scaled_x = scaled_x * scaled_y / bHeight;
			}
		}

		if (filter != null) {
			filter.setSize(scaled_x, scaled_y);
		}

		// Fractions are truncated when stored.
		scaledWidth = (int) scaled_x;
		scaledHeight = (int) scaled_y;

		applyScaledSize();
	}

	@Override
	protected final int initLayer() {
		super.initLayer();
		if (this.bitmap != null) {
			this.filter = new ImageFilter(fullRect);
			textureId = BitmapTextureLoader.loadTexture(this.bitmap, -1, usePremultiply);
			if (this.width > 0 && this.height > 0 && !sizeInitialized) {
				// Setup coordinate transformations
				Matrix.orthoM(mvpMatrix, 0, 0.0f, this.width, 0.0f, this.height, -1.0f, 1.0f);
				// Puts the image center at the layer center, in the projection's pixel units.
				this.filter.setPosition(this.width / 2.0f, this.height / 2.0f);

				fitBitmapToLayer();

				sizeInitialized = true;
			}
		}
		// Created even when there is no bitmap, so sub-layers can be added after any initLayer.
		this.subLayerManager = new SubLayerManager(this.width, this.height, 3);
		applyScaledSize();
		this.subLayerManager.setScaledSize(scaledWidth, scaledHeight);
		// Wakes a thread blocked in waitFrame.
		synchronized (frameLock) {
			frameAvailable = true;
			frameLock.notify();
		}
		return 0;
	}

	public SubLayer addSubLayer() {
		return this.subLayerManager != null ? this.subLayerManager.addSubLayer() : null;
	}

	/**
	 * 添加子图层,子图层的特效链和该特效链一致.  当前的子图层可以重复添加, 默认最多可以有3个子图层,他们的显示顺序和加入的顺序有关.
	 * @param ignoreGlContextUpdate  子图层内部按照getContext()获取特效链的绘制方法进行, 如果设置为true,则子层本身不需要调用getCurrentFilterChain函数.
	 * @return 子图层
	 */
	public SubLayer addSubLayerUseMainFilter(boolean ignoreGlContextUpdate) {
		return this.subLayerManager != null ? this.subLayerManager.addSubLayerUseMainFilter(ignoreGlContextUpdate)
				: null;
	}

	@Override
	protected final void releaseLayer() {
		super.releaseLayer();
		if (subLayerManager != null) {
			subLayerManager.release();
			subLayerManager = null;
		}
	}

	@Override
	protected final boolean waitFrame() {
		synchronized (frameLock) {
			// The flag is cleared before waiting, so only an initLayer call within the next 500 ms
			// makes this return true.
			frameAvailable = false;
			try {
				frameLock.wait(500);
			} catch (Exception e) {
			}
		}
		return frameAvailable;
	}

	@Override
	protected final void onFrameReady() {
	}

	@Override
	protected final boolean isReady() {
		return true;
	}

	@Override
	protected final void updateTexture() {
		synchronized (this.bitmapLock) {
			if (bitmapChanged) {
				// If the new bitmap is null the flag stays set and the old texture is kept.
				if (this.bitmap != null) {
					bitmapWidth = this.bitmap.getWidth();
					bitmapHeight = this.bitmap.getHeight();
					// The old texture is deleted before the new upload, so this must run on the
					// thread that owns the GL context.
					GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
					textureId = BitmapTextureLoader.loadTexture(this.bitmap, -1, usePremultiply);
					fitBitmapToLayer();

					bitmapChanged = false;
				}
			}
		}
		super.updateTexture();

		bindTexture(textureId);
		// subLayerManager is only set by initLayer, so updateTexture needs initLayer first.
		subLayerManager.updateTexture(textureId, getTextureMatrix());
	}

	@Override
	protected final void drawFrame() {
		// In custom mode the main image is drawn only while attached; when neither mode applies
		// only the sub-layers are drawn.
		if (isCustomRender()) {
			if (isAttached()) {
				filter.draw(inputTexture, mvpMatrix, getTextureMatrix(), null);
			}
		} else if (isFallbackRender()) {
			filter.draw(inputTexture, mvpMatrix, getTextureMatrix(), null);
		}

		this.subLayerManager.draw();
	}

	@Override
	protected final void pauseSubLayers() {
		super.pauseSubLayers();
		if (subLayerManager != null) {
			subLayerManager.pause();
		}
	}

	@Override
	protected final void resumeSubLayers() {
		super.resumeSubLayers();
		if (subLayerManager != null) {
			subLayerManager.resume();
		}
	}

	@Override
	protected final void stopSubLayers() {
		super.stopSubLayers();
		if (subLayerManager != null) {
			subLayerManager.stop();
		}
	}

	/**
	 * 删除添加过的所有子图层
	 */
	public void removeAllSubLayer() {
		if (this.subLayerManager != null) {
			subLayerManager.removeAll();
		}
	}

	/**
	 * 删除用addSubLayer添加过的子图层
	 * @param subLayer
	 */
	public void removeSubLayer(SubLayer subLayer) {
		if (subLayer != null && this.subLayerManager != null) {
			this.subLayerManager.remove(subLayer);
		}
	}

	@Override
	public void setScale(float scale) {
		if (filter != null) {
			// Scale is relative to the fitted size: 0.5 on 720 x 405 sets 360 x 202.5.
			float sw = scaledWidth * scale;
			float sh = scaledHeight * scale;

			filter.setSize(sw, sh);
		}
	}

	@Override
	public void setScale(float sw, float sh) {
		if (filter != null) {
			// Each axis is scaled separately, so 1.0 and 2.0 on 720 x 405 give 720 x 810.
			sw *= scaledWidth;
			sh *= scaledHeight;
			filter.setSize(sw, sh);
		}
	}

	
	/**
	动态切换背景图,  使用该方法, 里面并不会去回收旧的图片.
	旧图片并不影响, 如果要回收, 需要外面主动调用旧图片的recycle方法.
	*@param newBitmap 新图
	*/
	public void switchBitmap(Bitmap newBitmap){
		synchronized(bitmapLock){
			// No GL work happens here; the texture is replaced on the next updateTexture.
			bitmap=newBitmap;
			bitmapChanged=true;
		}
	}

	/**
	动态切换背景图,  使用该方法, 不会回收旧的图片.
	*@param newBitmap 新图
	*@param smoothing  设置图片是否通过线性处理.推荐设置为true,图片设置也更平滑.
	*/
	public void switchBitmap(Bitmap newBitmap, boolean smoothing){
		synchronized(bitmapLock){
			bitmap = newBitmap;
			bitmapChanged = true;
			useSmoothing = smoothing;
		}
	}
}
