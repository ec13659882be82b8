/*
 * Draws a texture handed in by setTexture as a layer on the pad. initRenderer builds the renderer
 * centered on the pad, and onSizeChanged sizes it, builds the projection and wakes awaitReady.
 * Each onUpdate picks the texture to show: normally the source texture, but while frameLocked is
 * set, the output of a BlurRender chain created on demand with a b.a.a.a.a.x filter. onDraw then
 * draws that texture with the model, projection and texture matrices.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

public class SubLayer extends Layer {
	
    private int sourceTexture;
	private BlurRender filterChain;
	
	/**
	 * 是否有锁定帧
	 */
	private boolean frameLocked;
	private final Object lock = new Object();
	
	private boolean textureFlipped = false;
	
	private float[] projectionMatrix = new float[16];
	private float[] textureMatrix = BitmapTextureLoader.DEFAULT_MATRIX;

	private volatile boolean ready = false;
	private boolean useDirectTexture = true;
	
	
	protected SubLayer(int width, int height, boolean flipped) {
		super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
		// flipped is only stored here and reported back by isTextureFlipped.
		textureFlipped = flipped;
	}
	
	protected SubLayer(int width, int height) {
		super(width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
		textureFlipped = false;
	}
	
	protected static void noOp() {}

	/**
	 * 创建图层的渲染器{@link ImageFilter},并把显示中心设为画布中心;
	 * 
	 * @param geometry 渲染使用的几何形状;
	 * @return 0
	 */
	protected final int initRenderer(FullRectFilter geometry) {
		
		super.onPrepare();
		renderer = new ImageFilter(geometry);
		// Uses integer division, so a 721-pixel-wide pad centers at x 360.
		renderer.setPosition(padWidth / 2, padHeight / 2);
		return 0;
	}
	
	/**
	 * The arrays are kept by reference, and onSizeChanged later writes the projection into that
	 * same array.
	 */
	protected final void setMatrices(float[] projMatrix, float[] texMatrix) {
		projectionMatrix = projMatrix;
		textureMatrix = texMatrix;
	}
	
	@Override
	protected final void onRelease()
	{
		super.onRelease();
	}
	
	
	protected final void onSizeChanged(int width, int height) 
	{
			// Needs initRenderer to have run first, since renderer is used directly.
			layerWidth = width;
			layerHeight = height;
			renderer.setSize(layerWidth, layerHeight);
			
			Matrix.orthoM(projectionMatrix, 0,0, padWidth, 0, padHeight, -1, 1);
			
			super.notifyPrepared();
			
			synchronized (lock) {
				ready = true;
				lock.notify();
			}
	}
	
	
	protected final void setTexture(int tex) {
		sourceTexture = tex;
	}
	
	@Override
	protected final boolean awaitReady()
	{
		  // Clears ready, waits up to 1000 ms, and returns true only if onSizeChanged signals
		  // during the wait.
		  synchronized (lock) {
			  ready = false;
				try {
					lock.wait(1000L);
				} catch (InterruptedException e) {
				}
			}
		  return ready;
	}
	
	@Override
	protected final void onStart()
	{
	   
	}
	@Override
	protected final boolean selectFrame() 
	{
		return true;
	}
	
	@Override
	protected final void onUpdate()
	{
		
		if (this.frameLocked)
		{
		
			if (filterChain == null)
			{
				// The chain takes sourceTexture once, at creation, so a later setTexture does not
				// change its input while the frame stays locked.
				filterChain = new BlurRender(sourceWidth, sourceHeight, padWidth, padHeight, 102);
				filterChain.setFilter(new b.a.a.a.a.x());
				filterChain.setInputTexture(sourceTexture);
			}

			// The first update after locking shows the source texture directly; later locked
			// updates show the chain's rendered output.
			if (useDirectTexture) {
				setLayerTexture(sourceTexture);
			} else {
				setLayerTexture(filterChain.render());
			}

			super.onUpdate();

			useDirectTexture = false;

		} else {

			// Unlocking frees the chain and resets useDirectTexture, so the next lock again starts
			// with one direct frame.
			if (filterChain != null) {
				filterChain.release();
				filterChain = null;
				useDirectTexture = true;
			}

			setLayerTexture(sourceTexture);
			
			super.onUpdate();
		}
		
	}
	
	
	 @Override
	 protected final void onDraw()
	 {
		if (renderer != null && isVisible() ) {
			renderer.drawTexture(layerTexture, getModelMatrix(), projectionMatrix,
					textureMatrix, null);
		}
	}

	
	 @Override
	 protected final void onLayerStop()
	 {
		   super.onLayerStop();
	 }

	 
	@Override
	protected final void onPause() 
	{
		if(renderer!=null)
			renderer.pause();
	}
	
  public boolean isFrameLocking() {
    synchronized (this) {
      return frameLocked;
    }
  }

  @Override
  protected final void onResume()
  {
	if(renderer!=null) 
	  renderer.resume();
  }
 
 protected final boolean isTextureFlipped() {
	return textureFlipped;
 }
 
 /**
  *  Lock the current displayed frame.
  *  
  * @param value
  *   true:  lock the current frame;
  *   false: unlock;
  */
 public  void setLockFrame(boolean value) {
	 synchronized (this) {
		 this.frameLocked = value;
	 }
 }
 
 @Override
 public void setScale(float x) {
		if(renderer!=null)
		{
			// Scale is relative to the layer's size and does not accumulate: 400x300 at 2 gives
			// 800x600.
			float xx=layerWidth*x;
			float yy=layerHeight*x;
			renderer.setSize(xx,yy);
	    }
  }
	
	@Override
	public void setScale(float x,float y) {
		if(renderer!=null)
		{
			float xx=layerWidth*x;
			float yy=layerHeight*y;
			renderer.setSize(xx,yy);
		}
	}

	protected final ImageFilter getRenderer() {
	  return renderer;
	}
}
