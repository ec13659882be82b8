/*
 * Renders one bitmap through a list of filters on a background thread and hands each result to a
 * callback as a new Bitmap. start launches run() on a new thread and blocks until run signals that
 * setup finished or failed. run aligns the output size, swapping it for 90 or 270 degrees, and
 * creates the sink and a BitmapLayer. It then applies each filter in turn, draws once and reads
 * the pixels back. lock and frameReady form a handshake: run signals after setup and again at the
 * end, and start, stop and waitForFinish each wait for one signal.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;


/**
 * 特效转Bitmap的工具.<br>
 * 使用步骤:<br>
 * 1 设置图像要输出的宽高:setScaleWH.<br> 
 * 2 设置回调函数:setDrawpadOutFrameListener. <br>
 * 3 调用start 方法,开始绘制.  <br>
 * 4  调用waitForFinish等待结束.<br>  
 * 
 */
public class BitmapGetFilters implements Runnable {
    private    final Object    lock = new Object();			
	private BitmapSink sink;
	private int width, height;

	private ArrayList filters;
	
	private  Bitmap source;

	    private volatile boolean frameReady = false;
	   
	    private float rotation=0;
	    
	    /**
	     * start does nothing unless this listener is set.
	     */
	    private onGetFiltersOutFrameListener outFrameListener =null;
	    private onGetFiltersCompletedListener completedListener=null;
	    
	    private IntBuffer pixelBuffer;
		private boolean initialized=false;

		/**
		 * Checked between filters, so stop() ends the loop after the filter being drawn.
		 */
		private boolean running=false;
	    private PixelReadBuffer offscreenTarget=null;
	    
	    private BitmapLayer layer=null; 
	    /**
	     * 构造函数
	     * @param context    上下文
	     * @param inputBitmap  背景图
	     * @param filterList   特效链表
	     */
	    public BitmapGetFilters(Context context ,Bitmap inputBitmap, ArrayList filterList) {
	    	running=false;
	    	// The output size starts as the bitmap size; setScaleWH may change it before start.
	    	this.width=inputBitmap.getWidth();
	    	this.height=inputBitmap.getHeight();
	    	
	    	this.source=inputBitmap;
	    	this.filters=filterList;
	    }
	    
	    /**
	     * The wait blocks until signalFrame sets the flag, and the flag is cleared once the wait ends.
	     * Interrupts are swallowed, so only a signal ends the wait.
	     */
	    private void awaitFrame() {
	        synchronized (lock) {
	            while (!frameReady) {
	                try {
	                    lock.wait();
	                } catch (InterruptedException ie) {
	                }
	            }
	            frameReady = false;
	        }
	    }

	    private void signalFrame() {
	        synchronized (lock) {
	            frameReady = true;
	            lock.notify();
	        }
	    }

	    /**
	     * 把读出的像素转成Bitmap并回调出去.
	     */
	    private void emitFrame() {
	        if (outFrameListener != null) {
	            ByteBuffer buff = offscreenTarget.readPixels();
	            if (buff != null) {
	                // Built at the aligned, possibly swapped output size, matching the pixels just
	                // read.
	                Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	                out.copyPixelsFromBuffer(buff);
	                outFrameListener.onOutFrame(this,out);
	            }
	        }
	    }

	    public BitmapLayer getBitmapLayer(){
	    	return this.layer;
	    }
	    
	    /**
	     * 是否正在运行中
	     * @return
	     */
	    public boolean isRunning(){
	    	return running;
	    }
	    
	    public void release(){
	    	stop();
	    }
	    
	    @Override
	    public void run() {
	        try {
	            width = SizeUtil.alignSize(width);
	            height = SizeUtil.alignSize(height);
		        // Only exactly 90 or 270 swap width and height; other angles keep the aligned
		        // size.
		        if(this.rotation == 90 || this.rotation == 270){
		        	int temp=width;
		        	width=height;
		        	height=temp;
		        }

		        sink=new BitmapSink();
		        sink.setup(width,height);
		        sink.create();

	            
	            initialized = true;
	            running = true;

	            // Wakes the caller blocked in start(); if anything above throws, the catch block
	            // signals instead and start() returns false because initialized was never set.
	            signalFrame();

	            SizeUtil.setViewport(width, height);
	            SizeUtil.clearFrame();
   

	            offscreenTarget=new PixelReadBuffer(width, height);
	            
	            int pixelCount = width * height;
	            // One int per pixel holds the four RGBA bytes glReadPixels writes, so a 720x1280
	            // output needs 921,600 ints.
	            pixelBuffer = IntBuffer.allocate(pixelCount);
	            
	            	layer=new BitmapLayer(this.source,width,height,null,DrawPadUpdateMode.AUTO_FLUSH);
	            	layer.initLayer();
	            	layer.setScaledValue(width, height);
	            	layer.setRotate(rotation);
	            	for(int i=0;i< this.filters.size() && running;i++)
	            	{
	            		// Each list element is cast here; an element of another type throws and
	            		// run ends through the catch block.
	            		layer.applyFilter((b.a.a.a.a.x)this.filters.get(i));
	            		// Each filter gets one draw between buildLayer and destoryLayer, giving
	            		// one output frame per filter.
	            		LayerShader.buildLayer(0.0f, 0.0f,0f, 0f);
	            		layer.updateTexture();
	            		layer.resumeSubLayers();
	            		layer.drawFrame();
	            		LayerShader.destoryLayer();
	            		
	            		// When RenderState is enabled the frame is read through PixelReadBuffer;
	            		// otherwise glReadPixels reads the current framebuffer directly.
	            		if(RenderState.isEnabled()){
		            		 emitFrame();
		            	}else{
			            	    if(pixelBuffer != null && outFrameListener!=null){
			            	    	  GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,pixelBuffer);
			            	          Bitmap out = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			            	          out.copyPixelsFromBuffer(pixelBuffer);

			            	          outFrameListener.onOutFrame(this,out);
			            	      }
		            	}
	            	}

	            	 // In the enabled case one more frame is emitted after the loop, so the
	            	 // listener can be called filters.size() + 1 times.
	            	 if(RenderState.isEnabled()){
	            		 emitFrame();
	            	 }
	            	 // Cleared before the completion callback, so isRunning() is already false
	            	 // inside onCompleted.
	            	 running=false;
	            	 
	            	 if(sink != null){
						sink.release();
						sink=null;
					}
	            	 Log.d("GetFilterBitmap", "Get Filters bitmap completed...");
	            	 if(completedListener !=null){
	            		 completedListener.onCompleted(this);
	            	 }
	            	 // This second signal releases stop() or waitForFinish() if either is waiting.
	            	 signalFrame();
	        } catch (Exception e) {
	            running = false;
	            // Signals even on failure so a caller blocked in start(), stop() or
	            // waitForFinish() is not left waiting forever.
	            signalFrame();
	            if(sink != null){
	                sink.release();
	                sink=null;
	            }
	            e.printStackTrace();
	            Log.e("GetFilterBitmap", "run is error!!!");
	        }
	    }

	    /**
	     * 设置回调OutFrame的回调. 在回调中, 可以获取当前帧的Bitmap. 
	     * @param listener
	     */
	    public void setDrawpadOutFrameListener(onGetFiltersOutFrameListener listener) {
	        this.outFrameListener = listener;
	    }
	    
	    /**
	     * 设置完成后的回调
	     * @param listener
	     */
	    public void setGetFiltersCompletedListener(onGetFiltersCompletedListener listener){
	    	this.completedListener=listener;
	    }
	    
	    public void setRorate(float degress){
	    	this.rotation=degress;
	    }
	    
	    /**
	     * 设置输出的图像宽高,注意: 在start之前,  start之后不能再设置;
	     * @param w 宽,必须为正数.
	     * @param h 高, 必须为正数.
	     */
	    public void setScaleWH(int w,int h)
	    {
	    	// Calls while running, or with a zero or negative size, are ignored.
	    	if(w >0 && h>0 && !this.running){
	    		this.width=w;
	    		this.height=h;
	    	}
	    }
	   
	    /**
	     * 开启图像的特效渲染转Bitmap.
	     * @return true 成功,false失败
	     */
	    public boolean start() {
	    	// Returns initialized, which stays true after an earlier successful run even when no
	    	// thread is started now.
	    	if (!running && outFrameListener !=null ) {
	            synchronized (lock) {
	                frameReady = false;
	            }
	            new Thread(this).start();
	            awaitFrame();
	        }
	    	return  initialized;
	    }
	  
	    /**
	     * 结束
	     * 调用它后不要再调用start方法了.
	     */
	    public void  stop(){
	    	if (running) {
	            running = false;
	            // Blocks until run sends its next signal; when not running it returns at once.
	            awaitFrame();
	        }
	    	 running = false;
	    }
	    /**
	     * 等待完成
	     */
	    public void waitForFinish() {
	        if (running) {
	            // Waits for run's final signal; stop() then finds running false and returns
	            // without waiting again.
	            awaitFrame();
	        }
	        stop();
	    }
}
