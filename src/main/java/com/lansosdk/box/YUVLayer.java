/*
 * Displays NV21 frames pushed by the caller. pushNV21DataToTexture hands the bytes to an
 * Nv21TextureSource, and renderToFrameBuffer renders that source into its texture, makes it the
 * layer texture and passes it to the sublayers. renderToTarget draws it with the pad projection,
 * then draws the sublayers. init must run before any push or render, because the source and the
 * SubLayerManager are created there, and it releases waitForInit when done.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.Matrix;


public class YUVLayer extends Layer{

	private final FullRectFilter rectDrawer = new FullRectFilter(DrawTarget.RECTANGLE);
	private SubLayerManager subLayers;
	private final Object renderLock = new Object(); //render lock.

	private float[] projectionMatrix=new float[16];
	private volatile boolean rendered = false;

	private Nv21TextureSource nv21Source=null;

	private boolean initialized=false; //是否初始化过
	private Context context;
	public YUVLayer(Context context,int vwidth,int vheight,int outVideoWidth,int outVideoHeight,
			b.a.a.a.a.x eglBase,DrawPadUpdateMode updateMode) {
		super(outVideoWidth,outVideoHeight,eglBase,updateMode);
		
		this.context=context;

		// Here the display size is the incoming frame size; init passes it to Nv21TextureSource
		// together with the pad size.
		displayWidth=vwidth;
		displayHeight=vheight;
	}
	
	public SubLayer addSubLayer(){
		if(subLayers!=null){
			return subLayers.addSubLayer();
		}else{
			return null;
		}
	}
	public SubLayer addSubLayerUseMainFilter(boolean alphaLayer){ // 将使用videolayer的滤镜效果.
		if(subLayers!=null){
			return subLayers.addSubLayerUseMainFilter(alphaLayer);
		}else{
			return null;
		}
	}

	@Override
	protected final void release() {
		super.release();
		if(nv21Source!=null){
			nv21Source.release();
			nv21Source=null;
		}
		if(subLayers!=null){
			subLayers.release();
			subLayers=null;
		}
	}

	@Override
	protected final boolean waitForInit() {
		// Blocks until init sets rendered, or returns at once if it already has. Interrupts are
		// ignored, so this always returns true.
		synchronized (renderLock) {
        	while (!rendered)
	            try {
					renderLock.wait();
				} catch (InterruptedException e) {
				}
        }
	    return rendered;
	}

	/**
	 * 数据由pushNV21DataToTexture推入,这里不需要更新.
	 */
	@Override
	protected final void updateFrame() {
	}

	@Override
	protected final boolean isFrameUpdated() {
		return true;
	}

	@Override
	protected final void renderToFrameBuffer() {
		// Relies on init having created nv21Source and subLayers.
		nv21Source.render();
		setTextureId(nv21Source.getTextureId());
    	subLayers.render(nv21Source.getTextureId(),getOutputFrame());
    	super.renderToFrameBuffer();
	}

	@Override
	protected final void renderToTarget() {
		if(isVisible()){
			 layerFilter.drawWithProjection(outputTarget, projectionMatrix, getOutputFrame(),null);
		}
		// Sublayers are drawn even when this layer is hidden.
		subLayers.draw();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		if(subLayers!=null){
			subLayers.onStart();
		}
	}

	@Override
	protected final void beginUpdate() {
		super.beginUpdate();
		if(subLayers!=null){
			subLayers.beginUpdate();
		}
	}

	@Override
	protected final void endUpdate() {
		super.endUpdate();
		if(subLayers!=null){
		  subLayers.endUpdate();
		}
	}
	/**
	 * Frames pushed before init or after release are dropped, because nv21Source is null then.
	 */
	public void pushNV21DataToTexture(byte[] data,int cameraid,boolean flipVer,boolean flipHor){
		if(nv21Source!=null){
			nv21Source.pushNv21Data(data, cameraid, flipVer, flipHor);
		}
	}
	public void removeAllSubLayer(){
		if(subLayers!=null){
			subLayers.removeAllSubLayer();
		}
	}
	public void removeSubLayer(SubLayer layer){
		if(layer!=null && subLayers!=null){
			subLayers.removeSubLayer(layer);
		}
	}
	@Override
	protected final int init() {
		super.init();
		
		layerFilter=new ImageFilter(rectDrawer);
		
		// The projection, filter placement and NV21 source are set up only on the first init with
		// a positive pad size.
		if (padWidth > 0 && padHeight > 0 && !initialized) {  //只初始化一次.
			
			Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
			
			layerFilter.setPosition(padWidth / 2.0f, padHeight / 2);
			layerFilter.setSize(padWidth, padHeight);
			
			nv21Source = new Nv21TextureSource(context,padWidth, padHeight, displayWidth, displayHeight);
			initialized=true;
		}
		// Unlike the source, the SubLayerManager is rebuilt on every init.
		subLayers=new SubLayerManager(padWidth, padHeight, 8);
		
		onInitFinished();

		
		subLayers.setSize(displayWidth, displayHeight);
		
        synchronized (renderLock) {
        	 rendered = true;
	         renderLock.notify();
        }
		return 0;
	}
}
