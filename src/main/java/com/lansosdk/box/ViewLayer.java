/*
 * Carries Android view drawing into the pad. init creates an OES texture, a pad-sized
 * SurfaceTexture on it and a Surface, and a view draws onto that surface between lockViewCanvas
 * and unlockViewCanvas. updateFrame latches the posted image on every pass, because isFrameUpdated
 * always returns true. renderToFrameBuffer copies the image into an OffscreenBuffer that becomes
 * the layer texture, and renderToTarget draws the OES texture with its transform and the pad
 * projection.
 */
package com.lansosdk.box;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;


/*
 *给DrawPad绘制指定的viewgroup.
 */

public class ViewLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener   {
    
	private final FullRectFilter rectDrawer = new FullRectFilter(DrawTarget.FULL_RECTANGLE);  
    private final Object renderLock = new Object();
	private float scaleFactor = 1.0f;
    /**
     * Layer centre in GL coordinates with y measured from the bottom; updateTransform reapplies it
     * after a resize.
     */
    private float translateX;
    private float translateY;
    
    private int[] textureIds = new int[1];
    private float[] projectionMatrix=new float[16];
    private volatile boolean ready = false;
    private OffscreenBuffer frameBuffer=null;
    
    /**
     * Neither value is changed in this class, so they stay 1.0 and isScaleValid always passes for
     * the setRotate methods.
     */
    private float scaleX=1.0f;
    private float scaleY=1.0f;
    private boolean sizeInitialized = false;
	private SurfaceTexture surfaceTexture; //由本类创建的外部纹理生成,用来把View的内容传给OpenGL.
    private Surface surface;
    private Canvas canvas ;
    private float[] textureMatrix;
    
    public ViewLayer(int outVideoWidth,int outVideoHeight,
			b.a.a.a.a.x eglBase,DrawPadUpdateMode updateMode) {
		super(outVideoWidth,outVideoHeight,eglBase,updateMode);
		layerFilter=new ImageFilter(rectDrawer);
	}

	/**
	 * 设置缩放比例.
	 * 
	 * @param scale
	 */
    @Override
    public void setScale(float scale){
    	scaleFactor = scale;
    	updateTransform();
    }
    /**
     * 根据缩放比例更新显示尺寸和位置.
     */
	private void updateTransform() {
		// Size is the shorter pad side times scaleFactor times 0.5, stretched along the longer
		// side by the pad aspect ratio: pad 720x1280 at scale 1 gives factor 360 and a size of
		// 360x640, and pad 1280x720 gives 640x360.
		int tempWidth = padWidth;
        int tempHeight = padHeight;
        float factor = Math.min(tempWidth, tempHeight)*scaleFactor*0.5f;
        float aspectRatio = (float) tempWidth / (float) tempHeight;
        if (aspectRatio < 1.0f) {
            tempWidth = Math.round(factor);
            tempHeight = Math.round(factor / aspectRatio);
        } else {
            tempWidth = Math.round(factor * aspectRatio);
            tempHeight = Math.round(factor);
        }
        layerFilter.setSize(tempWidth, tempHeight);
        layerFilter.setPosition(translateX, translateY);
	}
    public void setRotate0(){
    	if(isScaleValid()){
		   layerFilter.setRotation(0.0f);
		   layerFilter.setTextureScale(scaleX, scaleY);
    	}
    }
    /**
     * A quarter turn swaps the axes, so the texture scales are swapped as well as negated.
     */
    public void setRotate90(){
    	if(isScaleValid()){
		   layerFilter.setRotation(90.0f);
 	       layerFilter.setTextureScale(-scaleY, -scaleX);
    	}
    }
    /**
     * Negating both texture scales flips both axes, which equals a half turn, so the rotation
     * stays 0.
     */
    public void setRotate180(){
    	if(isScaleValid()){
		    layerFilter.setRotation(0.0f); 
		    layerFilter.setTextureScale(-scaleX, -scaleY);
    	}
    }
    public void setRotate270(){
    	if(isScaleValid()){
		    layerFilter.setRotation(270.0f); 
		    layerFilter.setTextureScale(-scaleY, -scaleX);
    	}
    }
    /**
     * 只用于按比例缩放时,判断是否可缩放
     * @return true 表示可以.
     * 
     */
    private boolean isScaleValid(){
    	// Accepts only magnitudes in (0, 1] for both scales; negative values pass, so flipped
    	// scales are allowed.
    	if((Math.abs(scaleX)<=1.0f && Math.abs(scaleX)>0.0f) && 
    		 (Math.abs(scaleY)<=1.0f && Math.abs(scaleY)>0.0f)	){
     		return true;
     	   }else{
     		return false;
     	}
    }
    @Override
    public void setPosition(float x, float y) {
    	// Callers give y from the top and it is stored flipped: pad height 1280 and y 100 become
    	// 1180.
    	translateX = x;
        translateY = padHeight- y;
        layerFilter.setPosition(x, translateY); //y转换为以左下角为原点.
	}

    @Override
    public void setRotate(float angle) {
        layerFilter.setRotation(angle);
    }
 
 
	/**
	 * Empty, and init never registers this object as the listener; frames are picked up by
	 * updateFrame instead.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		
	}

	@Override
	protected final int init() {
		super.init();
		textureMatrix = new float[16];
		
		//创建外部纹理, 并保存到textureIds中.
		int[] textureIds2 = textureIds;
		// Builds the external texture directly with linear filtering and edge clamping, and stores
		// the id through the alias into textureIds.
		int target=GLES11Ext.GL_TEXTURE_EXTERNAL_OES; //外部
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    int[] textures = new int[1];
	    GLES20.glGenTextures(1 , textures, 0);
	    checkGlError("Texture generate");
	    GLES20.glBindTexture(target, textures[0]);
	    checkGlError("Texture bind");
	    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); //GL_LINEAR表示使用加权平均值配合相邻的像素。
	    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE); 
	    textureIds2[0] = textures[0];
		
	    if(textureIds[0]>0){ 
		     surfaceTexture =new SurfaceTexture(textureIds[0]);
		     // Sized to the pad so that a locked canvas has pad dimensions.
		     surfaceTexture.setDefaultBufferSize(padWidth, padHeight);
		     surface=new Surface(surfaceTexture);
	      }
		if (padWidth > 0 && padHeight > 0) {
			int tempWidth = padWidth;
			int tempHeight = padHeight;
			// On the first init the position is reset to the pad centre; later inits keep the
			// current position.
			if (!sizeInitialized) {
				sizeInitialized = true; 
				Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
                translateX=padWidth/2.0f;
                translateY=padHeight/2.0f;
				updateTransform();
			}
			frameBuffer=new OffscreenBuffer(padWidth,padHeight);
			
			displayWidth=padWidth;
			displayHeight=padHeight;
		}
		
		onInitFinished();
		

        synchronized (renderLock) {
        	  ready = true;
	          renderLock.notify();
        }
		return 0;
	}


	@Override
	protected final void release() {
		super.release();
		// Clearing ready makes a later waitForInit block until the next init.
		synchronized (renderLock) {
			ready = false;
		}
		
		if(surface != null) surface.release();
		if(surfaceTexture != null) surfaceTexture.release();
		surface = null;
		surfaceTexture = null;
		if(textureIds[0]>0){
			GLES20.glDeleteTextures(1, textureIds, 0);
			textureIds[0]=0;
		}
		if(frameBuffer!=null){
			frameBuffer.release();
			frameBuffer=null; 
		}
	}

	@Override
	protected final boolean waitForInit() {
		synchronized (renderLock) {
        	while (!ready)
	            try {
					renderLock.wait();
				} catch (InterruptedException e) {
				}
        }
	    return ready;
	}

	@Override
	protected final void updateFrame() {
		synchronized (surfaceTexture) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(textureMatrix); 
		}
	}

	@Override
	protected final boolean isFrameUpdated() {
		return true;
	}

	@Override
	protected final void renderToFrameBuffer() {

		// The copy into frameBuffer happens only while the layer is visible, but the base class
		// step runs either way.
		if(isVisible()){ 
			layerFilter.drawToBuffer(frameBuffer,textureIds[0]);
			int tid=frameBuffer.getTextureId();
			setTextureId(tid); //将buffer中的纹理ID设置给本层.
		}
		super.renderToFrameBuffer();
	}

	@Override
	protected final void renderToTarget() {
		if(isVisible()){
			 layerFilter.drawOesToTarget(outputTarget, getOutputFrame(),projectionMatrix,textureMatrix,null);
		}
	}

	@Override
	protected final void onStart() {
		super.onStart();  
	}

	 /**
	  * Returns null when there is no surface or locking fails, so callers must check the result.
	  * The locked canvas is cleared to transparent with a CLEAR transfer mode, so nothing from the
	  * previous image shows through.
	  */
	 protected final Canvas lockViewCanvas(){
	     canvas = null;
	     
         if(surface != null) {
			try {
				canvas = surface.lockCanvas(null);             	
			
				Paint paint1 = new Paint();
				paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint1);
			}
			catch(Exception e) {
				Log.e("VL", "error while rendering view to gl: "+e);
			}
		}	 
        return canvas;
	   }
 
	  /**
	   * Posts only a canvas that was locked, then drops the reference, so an unlock without a
	   * lock, or a second unlock, does nothing.
	   */
	  protected final void unlockViewCanvas(){
         if(canvas != null && surface != null){
               surface.unlockCanvasAndPost(canvas);        
         }            
         
         canvas=null;
	  }
	  /**
	   * Loops because GL can hold several error flags; each is logged until GL_NO_ERROR comes
	   * back.
	   */
	  public void checkGlError(String op) {
		    int error;
		    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
		        Log.e("VL", op + ": glError " + GLUtils.getEGLErrorString(error));
		    }
	  }

}
