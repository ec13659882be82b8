/*
 * Plays a green-screen video as a drawing-pad layer. Decoded RGBA frames are paced against a
 * clock, and each shown frame is copied into one reused GL texture, which onDraw renders through a
 * ColorFilter. Frames come from one of two sources: a VideoDecoder2 queue, polled in selectFrame
 * and paced by wall-clock time, or a FrameReader that fills frameBuffer in updateFrame, paced by
 * padTimeUs and read either directly or on a one-thread executor. The constructor opens the
 * source; onPrepare takes the first decoded frame, builds the projection and wakes awaitReady
 * through frameLock; onRelease stops the executor and frees the texture and both sources.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.View;

import java.nio.IntBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 播放绿屏(MV)视频的图层.
 * <p>
 * 一个{@link MVLayer}代表一个绿屏视频源, 一个{@link DrawPad}中可以添加多个图层;<br>
 * </p>
 * @see MVLayerENDMode
 */
public class MVLayer extends Layer
{
    private final static String logTag = LanSoEditorBox.LOG_TAG;
    
	private final FullRectFilter geometry = new FullRectFilter(DrawTarget.RECTANGLE); 
	
	private ColorFilter colorFilter;

	private final Object frameLock = new Object();
	/**
	 * pendingPts is the pts of the decoded frame waiting for upload in the decoder path, or -1
	 * when none waits; currentFramePts is the pts of the frame last uploaded.
	 */
	private long pendingPts = -1, currentFramePts = 0;

	/**
	 * One worker thread runs decodeTask, so FrameReader reads happen off the calling thread when
	 * autoDecode is set.
	 */
	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	
	private FrameDecodeTask decodeTask=new FrameDecodeTask(this);

	/**
	 * Stays -1 until the first upload; uploadTexture creates the texture then and reuses it for
	 * every later frame.
	 */
	private int textureId = -1;
	private boolean firstFrame = true;
	private float[] projectionMatrix = new float[16];

	private String sourcePath;
	
    private boolean useFrameReader;

	private FrameReader frameReader;
	private IntBuffer frameBuffer = null;
	/**
	 * Set by onPrepare and cleared by awaitReady just before it waits, so awaitReady returns true
	 * only when onPrepare signals during that wait.
	 */
	private volatile boolean frameReady = false;

	/**
	 * ptsOffset is the pts already played in the FrameReader path; startTimeUs is the wall-clock
	 * microsecond at which decoder-path timing began, and 0 means timing restarts on the next
	 * frame; pauseTimeUs and pausedDurationUs track pauses.
	 */
	private long ptsOffset = 0, startTimeUs = 0, pauseTimeUs = 0, pausedDurationUs = 0;
	private MVLayerENDMode endMode = MVLayerENDMode.LOOP;
	private boolean autoDecode = true;
	/**
	 * Microseconds per frame, taken from the frame rate: 25 fps gives 40000.
	 */
	private long frameIntervalUs = 0;

	private boolean matrixReady = false;
	
	/**
	 * FrameReader-path pts of the frame in frameBuffer that is not yet uploaded, or -1 when a new
	 * read is needed.
	 */
	private volatile long pendingFramePts = -1;
	private volatile boolean endReached = false;

	private VideoDecoder2 videoDecoder;

	private IntBuffer decodedBuffer = null;
	private String mediaPath;
	
	private boolean playEnabled=true;

	private boolean forceShowNextFrame=false;
	/**
	 * True from scheduleDecode until resetScheduled clears it; updateFrame skips uploads while it
	 * is set, so frameBuffer is not copied while a read may be filling it.
	 */
	volatile boolean scheduled;
	/**
	 * padTimeUs at the last FrameReader-path upload, or -1 before the first frame so that frame is
	 * shown at once.
	 */
	private long lastFrameTime=-1;
	private boolean finished=false;
	private boolean paused=false;

	private onVideoLayerProgressListener progressListener=null;
	
	private ScheduledFuture scheduledTask;
	
	/**
	 * 创建MV图层.
	 * <br>
	 * 
	 * @param path
	 *  MV视频的路径, 必须是绿屏视频
	 * @param mvcachedir
     *  MV视频播放时使用的缓存目录;<br>
	 * @param playenable
	 *  是否要在当前画布上播放该MV;
	 *  
	 * @param padwidth  画布宽度
	 * @param padheight 画布高度
	 * @param mode  画布的更新模式
	 */
	public MVLayer(String path,String mvcachedir, boolean playenable,int padwidth,int padheight,DrawPadUpdateMode mode) {
		super(padwidth, padheight, null,mode);

		// useFrameReader is fixed false here, so with readable media info this constructor always
		// starts a VideoDecoder2 and the FrameReader branch does not run.
		this.sourcePath = path;
		this.mediaPath=path;
		this.useFrameReader=false;
		this.autoDecode=false;
		this.playEnabled=playenable;
		
		renderer = new ImageFilter(geometry);

		BoxMediaInfo    info =new BoxMediaInfo(sourcePath,false); 
		if(info.prepare())
		{
			this.layerWidth = info.vWidth;
			this.layerHeight = info.vHeight;
			// Truncated to whole microseconds, e.g. 30 fps gives 33333.
			this.frameIntervalUs = (long) (1000000.0f / info.vFrameRate);
		
			if(useFrameReader)
			{
				this.frameReader = new FrameReader(mediaPath,mvcachedir);
				this.frameBuffer = IntBuffer.allocate(this.layerWidth * this.layerHeight);
			
				if (autoDecode) 
				    scheduleDecode();
			}else
			{
				videoDecoder = new VideoDecoder2( mediaPath,mvcachedir,this.layerWidth, this.layerHeight);
				videoDecoder.start();
			}
		}else
		{
			// No decoder or reader is created in this case, so the layer produces no frames.
			Log.e(logTag,"source video path  is error. please check video infomation!! file info:"+ info.toString());
		}
	}
	
	public MVLayer(String path,String mvcachedir, boolean useframereader, boolean autodecode,int padwidth,int padheight,DrawPadUpdateMode mode) {
		super(padwidth, padheight, null,mode);

		this.sourcePath = path;
		this.mediaPath=path;
		this.useFrameReader=useframereader;
		
		// autodecode only takes effect with the frame reader; the decoder path is always driven
		// from selectFrame.
		if(useFrameReader)
		{
		  this.autoDecode = autodecode;
		}else{
	      this.autoDecode = false;
		}
		renderer = new ImageFilter(geometry);

		BoxMediaInfo    info =new BoxMediaInfo(sourcePath,false); 
		if(info.prepare())
		{
			this.layerWidth = info.vWidth;
			this.layerHeight = info.vHeight;
			this.frameIntervalUs = (long) (1000000.0f / info.vFrameRate);
		
			if(useFrameReader)
			{
				this.frameReader = new FrameReader(mediaPath,mvcachedir);
				this.frameBuffer = IntBuffer.allocate(this.layerWidth * this.layerHeight);
			
				if (autoDecode) 
				    scheduleDecode();
			}else
			{
				videoDecoder = new VideoDecoder2( mediaPath,mvcachedir,this.layerWidth, this.layerHeight);
				videoDecoder.start();
			}
		}else
		{
			Log.e(logTag,"source video path  is error. please check video infomation!! file info:"+ info.toString());
		}
	}

	/**
	 * With index -1 it creates a texture with linear filtering and edge clamping and allocates it
	 * from buffer with glTexImage2D. Otherwise it overwrites the existing texture in place with
	 * glTexSubImage2D, which needs a width and height no larger than the first upload. Returns the
	 * texture name and must run on the thread that holds the GL context.
	 */
	private static int uploadTexture(final IntBuffer buffer, int width,int height, final int index) {
		int[] textures = new int[1];

		if (index == -1) {
			GLES20.glGenTextures(1, textures, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, index);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width,height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

			textures[0] = index;
		}
		return textures[0];
	}

	// 清除解码调度标志, 第二个参数不使用;
	static void resetScheduled(MVLayer layer, boolean value) {
		layer.scheduled = false;
	}

	private void sendProgress(long pts) {
		if (handler != null && this.progressListener != null) {
			// The 64-bit pts is split into its high and low 32 bits as the two message arguments,
			// e.g. 5000000 µs gives 0 and 5000000; a receiver must rejoin them with the low word
			// treated as unsigned.
			handler.sendMessage(handler.obtainMessage(7804,(int) (pts >> 32), (int) pts));
		}
	}
	
	/**
	 * Does nothing while a read is already scheduled; remove drops any queued copy of decodeTask
	 * before it is scheduled again with no delay.
	 */
	private void scheduleDecode() {
		if (!scheduled) {
			executor.remove(decodeTask);
			scheduled = true;
			scheduledTask=executor.schedule(decodeTask, 0, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Reads the next frame into frameBuffer and records its pts. At end of file, LOOP notifies the
	 * loop, resets ptsOffset and rereads from time 0 so pacing restarts; INVISIBLE hides the
	 * layer; any other mode sets endReached, which stops updateFrame from reading further.
	 */
	final void decodeFrame() {
		if (frameReader != null) {
			pendingFramePts = frameReader.readFrame(frameBuffer.array());
			if (frameReader.isEnd() ) {
				if (endMode == MVLayerENDMode.LOOP) {
					notifyLoop();
					ptsOffset = 0;
					pendingFramePts = frameReader.readFrameAt(frameBuffer.array(), 0L);
				} else if (endMode == MVLayerENDMode.INVISIBLE) {
					setVisibility(View.INVISIBLE);
				} else {
					endReached = true;
				}
			}
		}
	}
	
	@Override
	protected final int onPrepare() 
	{
		super.onPrepare();
		if ((layerWidth > 0) && (layerHeight > 0)) {

			colorFilter = new ColorFilter();

			renderer.setColor(0.9f, 0.1f, 0.1f);
			
			DecodedFrame df;

			// Taking the first decoded frame here gives selectFrame something to show on its first
			// call.
			if(videoDecoder != null){
			    df = videoDecoder.pollFrame();
			    if (df != null) {
				   decodedBuffer = df.buffer;
				   pendingPts = df.pts;
			    }
			}
			if ((padWidth > 0) && (padHeight > 0) && (!matrixReady)) {
				int viewWidth = padWidth;
				int viewHeight = padHeight;
				// The projection maps pad pixels with the origin at the bottom left. The renderer
				// is sized to the video and centered, so a 720x1280 pad puts it at (360, 640).
				// matrixReady keeps this step from running twice.
				Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
				renderer.setColor(0.9f, 0.1f, 0.1f);
				renderer.setSize(layerWidth, layerHeight);
				renderer.setPosition(padWidth / 2.0f, padHeight / 2.0f);
				matrixReady = true;
			}
		}
		
        // Runs even when the sizes are not positive, so a waiting awaitReady is still woken.
        notifyPrepared();
        
        synchronized (frameLock) {
    	   frameReady = true;
    	   frameLock.notify();
		}
	    return 0;
	}
	
	@Override
	protected final void onLayerProgress(Layer layer,long ptsUs) {
		if(this.progressListener!=null){
			this.progressListener.onProgress(layer, ptsUs);
		}
	}
	
	@Override
	protected final void onRelease() {
		super.onRelease();

		if (colorFilter != null) {
			colorFilter.release();
			colorFilter = null;
		}

        if(this.scheduledTask!=null){
        	this.scheduledTask.cancel(false);
        	   this.scheduledTask=null;
        }
        executor.shutdown();

		if (textureId != -1) {
			GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
			textureId = -1;
		}
			
		if (videoDecoder != null) {
			videoDecoder.release();
			videoDecoder = null;
		}

		if (frameReader != null) {
			frameReader.release();
			frameReader = null;
		}
	}


	@Override
	protected final boolean awaitReady() 
	{
		  // Clears the flag, then waits up to 500 ms for onPrepare's notify. onPrepare must run
		  // after this wait begins: a signal sent earlier is cleared here, and the call then
		  // returns false after the timeout.
		  synchronized (frameLock) {
			  frameReady = false;
				try {
					frameLock.wait(500L);
				} catch (Exception e) {
					Log.e(logTag,"mvlayer  init timeout...");
				}
			}
		  return frameReady;
	}
	
    @Override
	protected final void onStart() {
		
	}
	
	@Override
	protected final boolean selectFrame() 
	{
		// Decoder-path frame selection; when the layer is finished, at its end, paused or hidden,
		// the current texture is left unchanged. Always returns true.
		if (finished==false && (!endReached) && (!paused) && isVisible() ) {
			if (pendingPts == -1 && videoDecoder != null) {

				DecodedFrame df = videoDecoder.pollFrame();
				if(df !=null){
					if (df.endOfStream) {
						if (endMode == MVLayerENDMode.LOOP) {

							// On end of stream in LOOP mode, the next poll gives the first frame
							// of the new pass, and startTimeUs 0 makes that frame show at once
							// with a fresh clock.
							DecodedFrame nextFrame = videoDecoder.pollFrame();
							if (nextFrame != null) {
								decodedBuffer = nextFrame.buffer;
								pendingPts = nextFrame.pts;
							}
	
							startTimeUs = 0;
						} else if (endMode == MVLayerENDMode.INVISIBLE) {
							   
							setVisibility(View.INVISIBLE);
						} else {
	
							 endReached = true;
						}
					} else {
						decodedBuffer = df.buffer;
						pendingPts = df.pts;
					}
				}else{
					// A null poll keeps the previous texture on screen for this call.
					Log.w(logTag,"MV layer  decode slowly. replace previous frame !");
				}
			}

			if (pendingPts >= 0) {
				boolean loadNewTexture = false;

				if (firstFrame) {
					onFirstFrame();
					firstFrame = false;
				}

				 // With playing disabled the pending frame is kept, so no further frames are
				 // polled.
				 if( playEnabled ) {
	    				   
						   long drawPts = pendingPts;
		
							if (forceShowNextFrame) {
								loadNewTexture = true;
							} else if (startTimeUs == 0) {
								startTimeUs = System.currentTimeMillis() * 1000;
								ptsOffset = 0;
								pausedDurationUs = 0;
								pauseTimeUs = 0;
								loadNewTexture = true;
							} else {
								// Uploads once elapsed wall time minus paused time passes the
								// frame's pts by 5 ms. ptsOffset is 0 in this path, so a frame at
								// pts 400000 shows about 405 ms after timing began.
								long playbackDelay = drawPts - ptsOffset;
								if ((System.currentTimeMillis() * 1000 - startTimeUs - pausedDurationUs) > (playbackDelay + 5000))
									loadNewTexture = true;
							}
		
							if (loadNewTexture) {
								sendProgress(pendingPts);	
								textureId = uploadTexture(decodedBuffer, layerWidth, layerHeight,textureId);
							
								currentFramePts = pendingPts;
						        pendingPts = -1;
					            decodedBuffer=null;
							}
				}
			   
			}
		}
		return true;
	}


	@Override
	protected  final void onUpdate()
	{
	    super.onUpdate();
	}
	
	@Override
	protected final void onDraw()
	{
		// Draws only when a texture exists and the target is ready: the screen in direct mode,
		// otherwise the FBO.
		if (playEnabled  && (!isFinished()) && textureId != -1) {
			if (isDirectMode()) {
				if(isScreenReady())
				renderer.drawWithFilter(this.colorFilter, projectionMatrix, textureId);
			}else if(isFboReady()) { // 在FBO中.
				
				renderer.drawWithFilter(this.colorFilter, projectionMatrix, textureId);
			}
		}else{
			Log.e(logTag,"mvlayer  draw error. id:"+textureId);
		}
	}
	
	
	/**
	 * 当前正在播放画面的时间点;
	 * 
	 * @return 当前正在播放画面所属的时间点;
	 */
	public long getCurrentFramePts() {
		return currentFramePts;
	}
	
	@Override
	protected final void onLayerStop()
	{
		   super.onLayerStop();
	}
	
   /**
   * 判断图层是否在播放(未暂停);
   * 
   * @return  true:表示该图层没有暂停; false表示已经暂停;
   */
  public boolean isPlaying() {
	  synchronized (this) {
			return !paused ;
		}
  }
	
	protected final void updateFrame()
	{
		long drawPts = 0;
		boolean loadNewTexture = false;

		// FrameReader-path update paced by padTimeUs; while paused, lastFrameTime follows pad time
		// so that resuming does not count the pause as elapsed time.
		if (paused) {
			lastFrameTime=padTimeUs;
		} else if ((!endReached) && isVisible()) {

			// Requests a frame only when none is pending: on the executor with autoDecode,
			// otherwise synchronously, with the scheduled flag cleared at once.
			if (pendingFramePts == -1) {
				if (autoDecode) {
					scheduleDecode();
				} else {
					decodeFrame();
					scheduled = false;
				}
			}

			if (pendingFramePts >= 0) {

				drawPts = pendingFramePts;

				if (forceShowNextFrame) {
					loadNewTexture = true;
				} else if (lastFrameTime == -1 ) {
					lastFrameTime=padTimeUs;
					pausedDurationUs = 0;
					pauseTimeUs = 0;
					loadNewTexture = true;
				} else {
					// The wait is the pts step since the last shown frame, bounded: a negative
					// step becomes 0, one above 10 s becomes 5 s, and one above a frame interval
					// plus 5 ms becomes one interval. At 25 fps, pts 1000000 after ptsOffset
					// 960000 gives 40000 µs. The frame uploads once more than 40 ms of pad time
					// pass, or within 1 ms of that, and ptsOffset advances to 1000000.
					long playbackDelay = drawPts - ptsOffset;
					if(playbackDelay<0){
						playbackDelay=0;
					}else if (playbackDelay != 0) {
						if (playbackDelay > 10000000L) {
							playbackDelay = 5000000L;
						} else if(playbackDelay > this.frameIntervalUs+5000L){
							playbackDelay = this.frameIntervalUs;
						}
					}
					long currentTime=padTimeUs;
					
					long timeDiff = currentTime - lastFrameTime;
					if(timeDiff>playbackDelay){
						lastFrameTime=padTimeUs;
						ptsOffset += playbackDelay;
						loadNewTexture = true;
					}else if((Math.abs(playbackDelay-timeDiff))< 1000L){
							lastFrameTime=padTimeUs;
							ptsOffset += playbackDelay;
							loadNewTexture = true;
					}
				}

				// A due frame whose read is still in progress waits for a later call.
				if (loadNewTexture && (!scheduled)) {
					sendProgress(pendingFramePts);
					textureId = uploadTexture(frameBuffer, layerWidth, layerHeight,textureId);
					if (firstFrame) {
						onFirstFrame();
						firstFrame = false;
					}
					pendingFramePts = -1;
				}
			}
		}
	}
	
	/**
	 * 暂停播放;
	 */
	public void pause() {
		synchronized (this) {
			paused = true;
			
			if(!useFrameReader){
			  // The pause start uses the same clock as the active path: wall time for the decoder,
			  // pad time for the frame reader.
			  pauseTimeUs = System.currentTimeMillis() * 1000 ;
			}else{
			  pauseTimeUs =  padTimeUs;
			}
		}
	}

	/**
	 * 恢复播放;
	 */
	public void resume() {
		synchronized (this) {
			paused = false;
			if (pauseTimeUs != 0) {
				
				// Only the decoder path's pacing subtracts pausedDurationUs; the frame-reader path
				// handles pauses through lastFrameTime.
				if(!useFrameReader){
				  pausedDurationUs += (System.currentTimeMillis() * 1000 - pauseTimeUs);
				}else{
				  pausedDurationUs += (padTimeUs - pauseTimeUs);
				}
			
				pauseTimeUs = 0;
			}
		}
	}
    
    /**
    * 设置透明度百分比
    * <p>
    * 范围0~100;
    * 
    * @param value 透明百分比;
    */
	public void setAlphaPercent(int value) {

		// Maps 0 to 100 onto 0.0 to 1.0, e.g. 50 gives 0.5; as with the other color setters, calls
		// before onPrepare are ignored because colorFilter is still null.
		if (colorFilter != null) {
			colorFilter.setAlpha(value / 100.0f);
		}
	}
	
    /**
    * 设置蓝色百分比
    * <p>
    * 范围0~100;
    * 
    * @param value 百分比;
    */
	public void setBluePercent(int value) {

		if (colorFilter != null) {
			
			colorFilter.setBlue(value / 100.0f);
		}
	}
	
	/**
	 * 设置播放结束模式. 
	 *<p>
	 * 绿幕视频一般循环播放, 也就是{@link MVLayerENDMode#LOOP} 模式; 
	 * <p>
	 *              
	 * @param mode	结束模式,{@link MVLayerENDMode#LOOP}循环播放; 
	 * {@link MVLayerENDMode#INVISIBLE}不显示;
	 *  其他模式停在最后一帧画面;
	 */
	public void setEndMode(MVLayerENDMode mode) {
		synchronized (this) {
			this.endMode = mode;

			if (videoDecoder != null) {
				videoDecoder.setEndMode(endMode);
			}
			// Clearing endReached lets a layer that stopped at its end be processed again under
			// the new mode.
			this.endReached = false;
		}
	}
	
	public void setForceShowNextFrame(boolean value) {
		// While true, each pending frame is uploaded as soon as it is available, with no pts
		// pacing.
		this.forceShowNextFrame = value;
	}
    
	
    /**
    * 设置绿色百分比
    * <p>
    * 范围0~100;
    * 
    * @param value 百分比;
    */
	public void setGreenPercent(int value) 
	{
		if (colorFilter != null) {
			colorFilter.setGreen(value / 100.0f);
		}
	}
	
	/**
	 * 当播放MV视频过程中,返回其播放的时间戳; 
	 * <br>
	 * @param listener	progress listener.
	 */
	public void setMVLayerProgressListener(onVideoLayerProgressListener listener) {
		this.progressListener=listener;
	}
	
	public void setOnMVLayerEndListener(onMVLayerEndListener listener){
		endListener=listener;
	}
	
	/**
	 * 设置图层可以播放;
	 */
	public void setPlayEnable(){
		this.playEnabled=true;
	}
	
    /**
    * 设置红色百分比
    * <p>
    * 范围0~100;
    * 
    * @param value 百分比;
    */
	public void setRedPercent(int value) 
	{
		if (colorFilter != null) {
			colorFilter.setRed(value / 100.0f);
		}
	}
	
	@Override
	public void setScale(float x) {
		if(renderer!=null)
		{
			// Scale is relative to the video's own size and does not accumulate: a 1280x720 video
			// at 0.5 is drawn at 640x360.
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

	@Override
	protected final void markFinished() {
		synchronized (this) {
			// Once set, selectFrame stops advancing and onDraw stops drawing.
			finished=true;
		}
	}
	
	@Override
	protected final boolean isFinished() {
		return finished;
	}
	
}
