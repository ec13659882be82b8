/*
 * Composites an ordered list of layers into OpenGL ES frames and reports results through
 * listeners. Subclasses run the frame loop by implementing drawFrame, and can call renderSnapShot
 * or renderOutFrame; each binds its own frame buffer, draws the pad into it again and reads the
 * pixels back through PixelReadBuffer or glReadPixels. Progress, run time, finish, error, snapshot
 * and out-frame results are sent as numbered messages to a DrawPadHandler tied to a looper chosen
 * in the constructor. Each layer add, remove or move runs under the instance lock and renumbers
 * the layers, while snapshot size and buffers are guarded by their own lock.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.Message;
import android.util.Log;


import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An OpenGLES Drawpad.   with multi Layer used for draw.
 * <p>
 * This is the base class for all Drawpad. 
 * <p>
 * It stores the width and height of the drawpad and the layers added to it.
 */
public abstract class DrawPad {

    /**
     * Negative error codes that can be passed to postErrorCode and notifyError.
     */
    public static final int ERROR_EXECUTE = -101;
    public static final int ERROR_ENCODER_START = -102;
    
    /**
     * Static, so one value is shared by every DrawPad instance in the process.
     */
    public static  MediaFormat encodeFormat=null;
    public static  boolean crfEnable=true;

    /**
     * Static busy flag read by isDrawPadBusy under busyLock; the constructor sets it to true for
     * every new pad.
     */
    protected static boolean busy = false;
    private static Object busyLock = new Object();


    protected int padWidth; // canvas width
    protected int padHeight;// canvas height

    protected boolean refreshPaused = false; // stop the refresh of drawpad?
    protected boolean recordPaused = false;  // is record paused?
    protected boolean previewPaused = false; // is preview paused?
    /**
     * Set by toggleSnapShot and cleared once a snapshot's pixels have been read, so a second
     * request is ignored while one is in flight.
     */
    protected boolean snapShotPending = false;

    /**
     * Raised by resetPadRunTime together with the new padRunTime; nothing in this class clears it.
     */
    protected boolean runTimeReset = false; // need be reset?
    protected long padRunTime = 0; // the record time of the drawpad
    
    
    protected Context context;
    
    
    protected boolean threadProgressInRecording=false;
    
    
    /**
     * check whether the encoder reaches the target bit rate.
     */
    protected boolean checkBitRate=true;

    /**
     * Defaults to true; changed only through setNotCheckDrawPadSize and setCheckDrawPadSize.
     */
    protected boolean checkDrawPadSize=true;

    // layers added
    protected ArrayList<Layer> layers;

    /**
     * Used only by warnIfIdle to throttle its log output.
     */
    private long frameCounter = 0; // frame counter.
    private onDrawPadSnapShotListener snapShotListener = null;


    onDrawPadOutFrameListener outFrameListener = null;

    private PadFrameBuffer snapShotFrameBuffer = null;
    private PixelReadBuffer snapShotPixels = null;
    private Object snapShotLock = new Object();
    /**
     * Requested snapshot size, already passed through SizeUtil.alignSize; both must be above zero
     * before renderSnapShot draws anything.
     */
    private int snapShotWidth;
    private int snapShotHeight;
    /**
     * Size the current snapshot frame buffer was built at, compared with the requested size to
     * decide when to rebuild it.
     */
    private int snapShotBufferWidth;
    private int snapShotBufferHeight;


    private PadFrameBuffer outFrameBuffer = null;
    private PixelReadBuffer outFramePixels = null;
    /**
     * Size the current out frame buffer was built at; a mismatch with outFrameWidth or
     * outFrameHeight makes renderOutFrame drop and recreate it.
     */
    private int outFrameBufferWidth, outFrameBufferHeight;
    /**
     * In the async read path, the value stored here is the time attached to the next frame read,
     * so each frame carries the time saved by the previous call.
     */
    private long outFrameTime=0;  // time of the frame read last
    /**
     * Gate checked by renderOutFrame; while false no out frame is drawn or delivered even if a
     * listener and size are set.
     */
    boolean  outputEnabled=false; // can output out frames?
    private boolean outFrameInPad=false; //output frame in  threadPad ? if true, then we call OutFrameListener in Pad.

    onDrawPadProgressListener progressListener = null;
    onDrawPadRunTimeListener runTimeListener = null;
    private onDrawPadThreadProgressListener threadProgressListener=null;
    private onDrawPadErrorListener errorListener = null;
    private onDrawPadCompletedListener completedListener = null;
    
    /**
     * Stays null only when neither the calling thread nor the process has a looper, which turns
     * every post method into a no-op.
     */
    private DrawPadHandler handler;
    
    
    
    public abstract void setUpdateMode(DrawPadUpdateMode mode, int fps);

    /**
     * Sets the static busy flag and binds the handler to the calling thread's looper when it has
     * one, otherwise to the main looper, so posted messages are handled on that thread.
     */
    public DrawPad(Context context, int padWidth, int padHeight) {
        this.context = context;
        this.padWidth = padWidth;
        this.padHeight = padHeight;

        layers = new ArrayList();
        busy = true;


        //create the handler
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new DrawPadHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new DrawPadHandler(this, this, looper);
        } else {
        	handler = null;
        }
    }

    /**
     * start the drawpad . 
     * <p>
     * every drawpad's start is different, so override this in subclass.
     */
    public abstract boolean startDrawPad(boolean sync);
    
    
    /**
     * 把视频数据和音频数据合并成视频.
     * @param videoPath 无声视频的文件 
     * @param audioPath aac/mp3等格式的音频文件,
     * @param mp4File 合并后的输出文件.
     */
    protected static void muxVideoAudio(String videoPath, String audioPath, String mp4File,float timeMs){
    	// Builds arguments in the ffmpeg command-line style: the silent video and the audio file
    	// as two inputs, both streams copied without re-encoding, the aac_adtstoasc bitstream
    	// filter applied to the audio, and -y to overwrite mp4File.
    	BoxVideoEditor editor=new BoxVideoEditor();
    	
		List<String> command=new ArrayList<String>();
		command.add("-i");
		command.add(videoPath);

		command.add("-i");
		command.add(audioPath);
		
		command.add("-vcodec");
		command.add("copy");
		command.add("-acodec");
		command.add("copy");
		command.add("-absf");
		command.add("aac_adtstoasc");
		command.add("-y");
		command.add(mp4File);
		
		// The editor takes a String array, so the list is copied element by element in the same
		// order.
		String[] vargs = new String[command.size()];
		for(int i=0;i<command.size();i++){
			vargs[i]=command.get(i);
		}
		editor.executeVideoEditor(vargs);
    }
   

    
	protected abstract void drawFrame();
    public abstract boolean startDrawPad();
    public abstract void stopDrawPad();

    /**
     * remove all layers
     */
    public abstract void removeAllLayer();

    /**
     * Drops queued messages 308, 305 and 309, the ones carrying out-frame and snapshot pixel
     * buffers, then frees both snapshot buffers and the out-frame buffers; queued progress, finish
     * and error messages are left in place.
     */
    protected void release() {
        //assure the handler will receive no messages
        if (handler != null) {
            handler.removeMessages(308);
            handler.removeMessages(305);
            handler.removeMessages(309);
        }
       
        if(snapShotFrameBuffer!=null){
        	snapShotFrameBuffer.release();
        	snapShotFrameBuffer=null;
        }
        if(snapShotPixels!=null){
        	snapShotPixels=null;
        }
        resetOutFrames();
    }



    public abstract void releaseDrawPad();
    /**
     * remove a layer.
     */
    public abstract void removeLayer(Layer layer);

    /**
     * Keeps each layer's index equal to its position in the list; every add, remove or move below
     * calls it while holding the instance lock.
     */
    private void refreshLayerIndexes() {
        int nLayer = layers.size();
        for (int i = 0; i < nLayer; i++) {
            ((Layer) layers.get(i)).setLayerIndex(i);
        }
    }


    
    /**
     *  log a warning while the drawpad is not drawing.
     */
    protected final void warnIfIdle() {
        // Logs once every 100 calls: the 100th, 200th and so on.
        if (++frameCounter % 100 == 0) {
            Log.w("TT", "drawpad container is not Run.  no layer or paused...");
        }
    }

    
    /**
     * draw all layers
     */
    protected final void drawAllLayers() {
        // draw each layer
        Iterator<Layer> iter = layers.iterator();
        // Layers are drawn in list order, so index 0 is drawn first and the last layer is drawn
        // after all others.
        while (iter.hasNext()) {
            ((Layer) iter.next()).drawLayer();
        }
    }


    /**
     * put progress message into the message queue
     *
     * @param timeUs progress of the drawpad consumed.
     */
    protected final void postProgress(long timeUs) {
        if (handler != null) {
            // A long cannot fit in one message argument, so it is split into the high and low 32
            // bits; for 3,000,000,000 us the high part is 0 and the low int is -1,294,967,296, so
            // the receiver must treat the low part as unsigned to rebuild the value.
            handler.sendMessage(handler.obtainMessage(303, (int) (timeUs >> 32), (int) timeUs));
        }
    }

    /**
     * put run time message into the message queue
     *
     * @param timeUs run time of the drawpad.
     */
    protected final void postRunTime(long timeUs) {
        if (handler != null) {
            // Same high and low 32-bit split as postProgress, sent as message 310.
            handler.sendMessage(handler.obtainMessage(310, (int) (timeUs >> 32), (int) timeUs));
        }
    }

    /**
     * put finished message into the message queue
     */
    protected final void postFinished() {
        if (handler != null) {
            Message msg = handler.obtainMessage(304);
            handler.sendMessage(msg);
        }
    }

    /**
     * put error message into the message queue
     */
    protected final void postErrorCode(int errno) {
        if (handler != null) {
            // The error number travels in the first message argument; the second is always 0.
            handler.sendMessage(handler.obtainMessage(307, errno, 0));
        }
    }



    /**
     * put a snapshot's message into the queue
     */
    protected final void renderSnapShot() {
        // Holding snapShotLock keeps toggleSnapShot from changing the requested size while the
        // buffer is built and read.
        synchronized (snapShotLock) {


       
            if (snapShotWidth > 0 && snapShotHeight > 0) {
                // Created lazily at the requested snapshot size, and rebuilt when that size
                // changes or after release() sets it back to null.
                if(snapShotFrameBuffer!=null && (snapShotBufferWidth!=snapShotWidth || snapShotBufferHeight!=snapShotHeight)){
                	snapShotFrameBuffer.release();
                	snapShotFrameBuffer=null;
                	snapShotPixels=null;
                }
                if(snapShotFrameBuffer==null){
                	snapShotFrameBuffer=new PadFrameBuffer(snapShotWidth,snapShotHeight,padWidth,padHeight);
                	snapShotBufferWidth=snapShotWidth;
                	snapShotBufferHeight=snapShotHeight;
                }
                
                if(snapShotFrameBuffer!=null){
                      final int shotWidth=snapShotWidth;
                      final int shotHeight=snapShotHeight;
                      // Draws the whole pad again into the offscreen buffer at the snapshot size;
                      // buildLayer and destoryLayer bracket drawFrame in the same way as in
                      // renderOutFrame.
                      snapShotFrameBuffer.bind();
                      
                      LayerShader.buildLayer(0,0,0,0);
                      drawFrame();
                      LayerShader.destoryLayer();
                	
	                  if(GpuFeature.supportsAsyncRead()){
	                	  
	                	  if(snapShotPixels==null){
	  						snapShotPixels=new PixelReadBuffer(shotWidth,shotHeight);
	  					  }
	                	  snapShotPixels.readPixels();
	                	  ByteBuffer snapShotPixelBuffer=snapShotPixels.readPixels(); //Post the ByteBuffer data message;
	                	  // In the async path the pending flag is cleared only when a buffer comes
	                	  // back, so a null read leaves the request pending for a later call.
	                	  if(snapShotPixelBuffer!=null){
	                		  if (handler != null) {
	                			  handler.sendMessage(handler.obtainMessage(305, shotWidth, shotHeight, snapShotPixelBuffer));
	                		  }
	                		  snapShotPending=false;
	                	  }
	                  }else{
	                      // One int per RGBA pixel, so a 720 by 1280 snapshot allocates 921,600
	                      // ints, or 3,686,400 bytes.
	                      IntBuffer buf = IntBuffer.allocate(shotWidth * shotHeight);
	                      GLES20.glReadPixels(0, 0, shotWidth, shotHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
	                      snapShotPending = false;
	                      if (handler != null) {
	                         handler.sendMessage(handler.obtainMessage(309, shotWidth, shotHeight, buf));
	                      }
	                      snapShotPending = false;
	                  }
                      snapShotFrameBuffer.unbind();
                      
                }
            }
        }
    }

    
    /**
     * render a frame to outFrameBuffer.
     */
    protected final void renderOutFrame(long  presentationTimeNs) {
    	// Nothing happens unless a listener is set and both out sizes are positive;
    	// setOutputEnabled must also have enabled output.
    	if(outFrameListener!=null && outFrameWidth>0 &&outFrameHeight>0 ){
    	      
    		if(!outputEnabled){
    			return;
    		}
    	    
    		// The buffer is created at the out size current at that moment, and recreated when
    		// that size changes or after resetOutFrames() drops it.
    		if (outFrameBuffer != null && (outFrameBufferWidth!=outFrameWidth || outFrameBufferHeight!=outFrameHeight))
    		{
    		   // Rebuilding here lets setDrawpadOutFrameListener change the size after the pad has
    		   // started, taking effect on the next frame.
    		   resetOutFrames();
    		}
    		if (outFrameBuffer == null)
    		{
    		   outFrameBuffer = new PadFrameBuffer(outFrameWidth,outFrameHeight,padWidth,padHeight);
    		   outFrameBufferWidth=outFrameWidth;
    		   outFrameBufferHeight=outFrameHeight;
    		}
    		 
    		if(outFrameBuffer!=null){
    			
    		      final int outWidth=outFrameWidth;
    		      final int outHeight=outFrameHeight;
    		      outFrameBuffer.bind();
    		      
    		     
    		      
    		      LayerShader.buildLayer(0,0,0,0);
    		      drawFrame();
    		      LayerShader.destoryLayer();
    		      
    		      if(GpuFeature.supportsAsyncRead()){
    		    	 
    		    	  if(outFramePixels==null){
    		    		  outFramePixels=new PixelReadBuffer(outWidth,outHeight);
    		    	  }
    		    	  
    		    	  // The returned buffer is posted without being copied into this method's own
    		    	  // storage, so it is handed on as returned by PixelReadBuffer.
    		    	  ByteBuffer  readBuffer=outFramePixels.readPixels(); //把 指向'数据的指针返回来.
    		    	  if(readBuffer!=null && outFrameListener!=null){
    		    		  // When outFrameInPad is set the Bitmap is built and the listener called
    		    		  // directly on the drawing thread; otherwise an OutFrame is posted as
    		    		  // message 308 for the handler's thread.
    		    		  if(outFrameInPad && outputEnabled){
    		    			  Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
    		    			  bitmap.copyPixelsFromBuffer(readBuffer);
    		    			  outFrameListener.onDrawPadOutFrame(this, bitmap ,1, outFrameTime);
    		    		  }else{
    		    			  postOutFrame(new OutFrame(outWidth, outHeight, readBuffer, 1, outFrameTime));
    		    		  }
    		    	  }
    		    	
    		    	   outFrameTime=presentationTimeNs;
    		    	  
    		    	   
    		      }else{
	    	          // The sync path reads the pixels right away and tags the frame with the
	    	          // presentationTimeNs of this call, unlike the async path.
	    	          IntBuffer buf = IntBuffer.allocate(outWidth * outHeight);
	    	          GLES20.glReadPixels(0, 0, outWidth, outHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
	    	          snapShotPending = false;
	    	          if(buf!=null && outFrameListener!=null){
	    	        	if(outFrameInPad && outputEnabled){
	    	        		Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
	    	                bitmap.copyPixelsFromBuffer(buf);
	    	                outFrameListener.onDrawPadOutFrame(this, bitmap ,1, presentationTimeNs);
	    	        	}else{
		    	        	postOutFrame(new OutFrame(outWidth, outHeight, buf, 1, presentationTimeNs));
	    		          }
	    	          }
    		     }
    		      
    		      if(outFrameBuffer!=null){
    		    	  outFrameBuffer.unbind();
    		      }
    		      
    		}
    	}
    }
    
    /**
     * Out frames use message 308, one of the messages release removes from the queue.
     */
    private void postOutFrame(OutFrame frame){
    	if (handler != null) {
    		handler.sendMessage(handler.obtainMessage(308, frame));
    	}
    }

    /**
     * 释放out的Frame
     */
    public void resetOutFrames(){
   	   
    	// Drops the pixel reader and releases the frame buffer so renderOutFrame builds both again
    	// at the current out size on its next call.
    	if(outFramePixels!=null){
    		outFramePixels=null;
    	}
		if(outFrameBuffer!=null){
			outFrameBuffer.release();
			outFrameBuffer=null;
		}
		
    }
    
    /**
     * notify a newly build bitmap to the user
     */
    protected final void notifySnapShot(Bitmap bitmap) {
        if (snapShotListener != null) {
            snapShotListener.onSnapShot(this, bitmap);
        }
    }
    
    /**
     * notify a newly build bitmap to the user
     */
    protected final void notifyOutFrame(Bitmap bitmap,long time) {
        if (outFrameListener != null) {
        	outFrameListener.onDrawPadOutFrame(this, bitmap,1,time);
        }
    }


    /**
     * notify drawpad progress in other thread.
     */
    protected final void notifyThreadProgress(long consumedTimeUs) {
        // Called directly on the caller's thread, not through the handler; the lock keeps it in
        // step with setDrawPadThreadProgressListener.
        synchronized (this) {
            if (threadProgressListener!= null) {
            	threadProgressListener.onThreadProgress(this, consumedTimeUs);
            }
        }
    }
    
    /**
     * notify an error code to user.
     */
    protected final void notifyError(int errno) {
        synchronized (this) {
            if (errorListener != null) {
                errorListener.onError(this, errno);
            }
        }
    }

    /**
     * enable or disable the output of out frames.
     */
    protected final void setOutputEnabled(boolean enable) {
        outputEnabled = enable;
    }

    /**
     * add a given layer to drawpad.
     */
    protected final void addLayer(Layer layer) {
        synchronized (this) {
            // Adding a layer that is already present does nothing, so a layer appears at most
            // once.
            if (!layers.contains(layer)) {
                layers.add(layer);
                refreshLayerIndexes();
            }
        }
    }



    /**
     * remove a given layer from the drawpad.
     */
    protected final void removeLayerInternal(Layer layer) {
        synchronized (this) {
            if (layers.contains(layer)) {
                layers.remove(layer);
                refreshLayerIndexes();
            }
        }
    }

    /**
     * clear all layers
     */
    protected final void clearLayers() {
        synchronized (this) {
            // Walks from the last layer down to index 0, releasing each one before removing it;
            // this leaves the list empty, so there are no indexes to renumber.
            for (int i = layers.size() - 1; i >= 0; i--) {
                ((Layer) layers.get(i)).releaseLayer();
                layers.remove(i);
            }
            layers.clear();
        }
    }
    
    
    /**
     * move a layer to top
     */
    protected final void moveLayerToTop(Layer layer) {
        synchronized (this) {
            if (layers.contains(layer)) {
                layers.remove(layer);
                // Appending puts the layer at the end of the list, where drawAllLayers draws it
                // last.
                layers.add(layer);
                refreshLayerIndexes();
            }
        }
    }

    /**
     * move a layer to bottom.
     */
    protected final void moveLayerToBottom(Layer layer) {
        synchronized (this) {
            if (layers.contains(layer)) {
                layers.remove(layer);
                // Inserting at index 0 makes the layer the first one drawn.
                layers.add(0, layer);
                refreshLayerIndexes();
            }
        }
    }



    /**
     * move a layer to a given position
     */
    protected final void moveLayer(LayerMove layerMove) {
        if (layerMove == null) return;
        synchronized (this) {
            //move only
            if(layerMove.action==0 && layerMove.layer!=null && layers.contains(layerMove.layer) && layers.size()>layerMove.position){
               layers.remove(layerMove.layer);
               layers.add(layerMove.position,layerMove.layer);
               refreshLayerIndexes();
            }else if(layerMove.action==1 && layerMove.layer!=null && layerMove.targetLayer!=null && layers.contains(layerMove.layer) && layers.contains(layerMove.targetLayer)){
            	int move1=layers.indexOf(layerMove.layer);
            	int move2=layers.indexOf(layerMove.targetLayer);
            	
                Collections.swap(layers, move1, move2);
               refreshLayerIndexes();
            }else{
            	Log.e("drawpad", "postion error.");
            }
        }
    }
    
    
    
    /**
     * convert the byte array to int array.
     */
    public int[] toIntArray(byte[] res_data)
    {
        // Rounds the int count up: 6 bytes give 1 full int plus 1, so an int[2] over an 8-byte
        // buffer whose last 2 bytes stay zero.
        int res_byteToint = res_data.length / 4;

        int temp = 0;
        if (res_data.length % 4 == 0) {
            temp = 0;
        } else {
            temp = 1;
        }

        int[] res_int = new int[res_byteToint + temp];

        ByteBuffer byteBuffer = ByteBuffer.allocate(res_int.length << 2);
        byteBuffer.put(res_data);
        // Byte order is set before asIntBuffer is called, because the int view takes the buffer's
        // order at the moment it is created.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.rewind();

        IntBuffer intBuffer   = byteBuffer.asIntBuffer();

        intBuffer.get(res_int);

        return res_int;
    }
    
    

    public int getLayerSize() {
        return layers.size();
    }

   
    /**
     * get the drawpad 'width
     */
    public int getPadWidth() {
        return padWidth;
    }
    /**
     * get the drawpad 'height
     */
    public int getPadHeight() {
        return padHeight;
    }


    
    public boolean isPreviewing() {
        synchronized (this) {
            // Reports only the preview pause flag; refreshPaused is not consulted.
            return !this.previewPaused;
        }
    }
 
    /**
     *  is the drawpad is recording by encoder?
     */
    public boolean isRecording() {
        synchronized (this) {
            return !this.recordPaused;
        }
    }

    
    /**
     * 暂停刷新正在预览的画面.
     * <p>
     * 恢复时使用{@link #resumePreviewDrawPad()}方法.
     */
    public void pausePreviewDrawPad() {
        synchronized (this) {
        	previewPaused = true;
        }
    }
    
    /**
     * 暂停正在录制的画面.
     */
    public void pauseRecordDrawPad() {
        synchronized (this) {
         recordPaused = true;
        }
    }

    /**
     *  暂停画布.
     */
    public void pauseRefreshDrawPad() {
        synchronized (this) {
            this.refreshPaused = true;
        }
    }
    

    /**
     * Records the new run time and raises runTimeReset.
     */
    public void resetPadRunTime(long time) {
        this.runTimeReset = true;
        this.padRunTime = time;
    }



    /**
     * 开始刷新正在预览的画面.
     * <p>
     * 暂停时使用{@link #pausePreviewDrawPad()}方法.
     */
    public void resumePreviewDrawPad() {
        synchronized (this) {
            // Resuming preview also clears refreshPaused, though pausePreviewDrawPad never set it.
            this.refreshPaused = false;
        	this.previewPaused = false;
        }
    }

    /**
     * 开始正在录制的画面.
     */ 
    public void resumeRecordDrawPad() {
        synchronized (this) {        
            // Like resumePreviewDrawPad, this also clears refreshPaused.
            this.refreshPaused = false;
         recordPaused = false;
        }
    }

    /**
     * 唤醒画布.
     */
    public void resumeRefreshDrawPad() {
        synchronized (this) {
            this.refreshPaused = false;
        }
    }

    public void setDrawPadCompletedListener(onDrawPadCompletedListener listener) {
        completedListener = listener;
    }

    public void doOnCompletedListener() {
        if (completedListener != null) {
            completedListener.onCompleted(this);
        }
    }
    
    /**
     * 设置进度信息监听器.
     * 
     * @param progressListener 进度更新信息监听器. {@link onDrawPadProgressListener}
     */
    public void setDrawPadProgressListener(onDrawPadProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    

    /**
     * 设置运行时间监听器.
     *
     * @param runTimeListener  运行时间监听器.
     */
    public void setDrawPadRunTimeListener(onDrawPadRunTimeListener runTimeListener) {
        this.runTimeListener = runTimeListener;
    }
    
    
    /**
     * 设置错误信息监听器 .
     * <p>
     * 当生成的出现错误时,通过该方法回调
     * @param errorListener 错误信息监听器. {@link onDrawPadErrorListener}
     */
    public void setDrawPadErrorListener(onDrawPadErrorListener errorListener) {
        synchronized (this) {
            this.errorListener = errorListener;
        }
    }

    /**
     * 画板线程中的进度回调
     * 
     * @param drawpadThreadProgressistener 进度回调
     */
    public void setDrawPadThreadProgressListener(onDrawPadThreadProgressListener drawpadThreadProgressistener){
    	synchronized (this) {
    		threadProgressListener=drawpadThreadProgressistener;
		}
    };
    
    /**
     * 设置snapshot图像监听器, 获取到生成的快照Bitmap.
     *
     * @param snapShotListener 监听器
     */
    public void setDrawpadSnapShotListener(onDrawPadSnapShotListener snapShotListener) {
        this.snapShotListener = snapShotListener;
    }

    private int outFrameWidth,outFrameHeight;
    /**
     *  当startDrawPad.之后,同样调用这个方法, 会重新设置out frame参数.
     */
    public void setDrawpadOutFrameListener(int outWidth,int outHeight,int outByteBufferOrBitmap,onDrawPadOutFrameListener outFrameListener) {
    	// Both sizes go through SizeUtil.alignSize, so the frames delivered can differ from the
    	// requested width and height.
    	this.outFrameWidth=SizeUtil.alignSize(outWidth);
    	this.outFrameHeight=SizeUtil.alignSize(outHeight);
    	this.outFrameListener=outFrameListener;
    }
    
    public void setDrawpadOutFrameListener(int outWidth,int outHeight,boolean srcPadOrEncodeSize,int outByteBufferOrBitmap,onDrawPadOutFrameListener outFrameListener) {
    	// Sizes are aligned only when srcPadOrEncodeSize is true; otherwise they are used exactly
    	// as given.
    	if(srcPadOrEncodeSize){
    		this.outFrameWidth=SizeUtil.alignSize(outWidth);
    		this.outFrameHeight=SizeUtil.alignSize(outHeight);
    	}else{
    		this.outFrameWidth=outWidth;
    		this.outFrameHeight=outHeight;
    	}
    	this.outFrameListener=outFrameListener;
    }
    
    /**
     * if the out frame listener is called in DrawPad's Thread.
     * @param enable
     */
    public void setOutFrameInDrawPad(boolean enable){
    	this.outFrameInPad=enable;
    }
    

    /**
     * 设置生成SnapShot, 2个参数是目标高宽.
     * <p>
     * 需要先调用{@link #setDrawpadSnapShotListener(onDrawPadSnapShotListener)}方法
     *
     * @param width
     * @param height
     */
    public void toggleSnapShot(int width, int height) {
        // A request arriving while another is still pending is ignored, not queued; the size is
        // stored under snapShotLock so renderSnapShot never sees half of it.
        if (!snapShotPending) {
            synchronized (snapShotLock) {
            	snapShotPending = true;
                snapShotHeight = SizeUtil.alignSize(height);
                snapShotWidth  = SizeUtil.alignSize(width);
            }
        }
    }

  

    public static boolean isDrawPadBusy() {
        boolean b;
        synchronized (busyLock) {
            // Read under busyLock and copied into a local so the lock is released before
            // returning.
            b = DrawPad.busy;
        }
        return b;
    }

    
    public void setEditModeVideo(boolean enable){
    	// AudioSink.editModeVideo is static, so this setting applies to every pad, not just this
    	// one.
    	AudioSink.editModeVideo=enable;
    }

    /**
     * 默认, 编解码的时候,都检查 码率是否达到目标码率.
     */
    public void setNotCheckBitRate(){
    	checkBitRate=false;
    }
    
    /**
     * 默认在所有的DrawPad编解码的时候, 检查图像输出的尺寸是否合法.
     */
    public void setNotCheckDrawPadSize(){
    	checkDrawPadSize=false;
    }
    public void setCheckDrawPadSize(boolean enable){
    	checkDrawPadSize=enable;
    }

    
    /**
     * 开启在pad的线程中获取到pad的进度.
     * @param enable
     */
    public void setThreadProgressInRecording(boolean enable){
    	threadProgressInRecording=enable;
    }
    
    
    public abstract CanvasLayer addCanvasLayer();
    public abstract BitmapLayer addBitmapLayer(Bitmap bitmap,b.a.a.a.a.x BitmapFilter);    /// 添加位图图层到画板上
    public abstract DataLayer addDataLayer(int rgbItype,int depth);

}
