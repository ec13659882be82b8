/*
 * Plays one video file as a drawing layer. init creates an external (OES) texture, wraps it in a
 * SurfaceTexture and Surface, and starts a VideoDecoder that renders into that surface. Each
 * decoded frame triggers onFrameAvailable, which sets the flags read by waitForNewFrame,
 * isFrameUpdated and the render steps. updateFrame or updateSurfaceTexture latches the frame,
 * renderToFrameBuffer draws it into a pad-sized FrameBuffer for the sublayers, and renderToTarget
 * draws the result. computeCurrentTimeUs turns decoder positions into output timestamps, applying
 * stretch, freeze and pause offsets.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import gl.egl.core.base.context.GlContext;

import java.util.ArrayList;

public class VideoLayer2 extends Layer implements SurfaceTexture.OnFrameAvailableListener {

	private final FullRectFilter rectDrawer = new FullRectFilter(DrawTarget.RECTANGLE);
	private SubLayerManager subLayerManager;
	/**
	 * Filled with the SurfaceTexture transform each time a frame is latched, and passed to drawOes
	 * so that transform is applied when the frame is drawn.
	 */
	private float[] textureMatrix;

	private Object frameLock=new Object();//render lock.

	public boolean isDecodePause=false; //解码器是否暂停,默认不暂停.
	/**
	 * Set only by pauseForExecute and cleared only by resumeForExecute; computeCurrentTimeUs
	 * recomputes isDecodePause, and this flag keeps a caller's pause in force after a freeze range
	 * ends.
	 */
	private boolean pausedForExecute=false;

	/**
	 * Slot 0 holds the OES texture the decoder writes into; release deletes it and resets the slot
	 * to 0.
	 */
	private int[] textureIds = new int[1];
	private float[] projectionMatrix=new float[16];
	/**
	 * Handshake flag for waitForInit: cleared there and set by init, both under frameLock.
	 */
	private volatile boolean frameReady=false;

	private String  filePath=null;

	private VideoDecoder  mediaPlayer=null;
	private long playStartUs=0; //每个视频层可以设置开始时间.

	/**
	 * Stays true until the first frame arrives in onFrameAvailable, and nothing here sets it back,
	 * so both render steps draw nothing before the first decoded frame.
	 */
	private boolean skipFrame=true;//surface是否跳过帧.
	/**
	 * Set by onFrameAvailable and cleared by updateFrame, both under this object's monitor;
	 * isFrameUpdated reports it when the pad is not auto-flushing.
	 */
	private boolean hasNewFrame=false;
	private TimeStretcher timeStretcher=new TimeStretcher();  //拉伸的对象
	
	/**
	 * Pad-sized target that renderToFrameBuffer draws the OES frame into; its texture id then
	 * becomes this layer's texture.
	 */
	private FrameBuffer frameBuffer=null;
	
	private ExternalTextureFilter  oesFilter=null;
	private  BoxMediaInfo mediaInfo=null;
	/**
	 * 视频解码输出的SurfaceTexture, 设置了OnFrameAvailable回调.
	 */
	private SurfaceTexture videoSurfaceTexture;
	private Surface videoSurface;

	/**
	 * 解码结束的标记.
	 */
	private boolean endOfStream=false;
	/**
	 * Guards the two pause flags in pauseForExecute and resumeForExecute.
	 */
	private Object pauseLock=new Object();
	/**
	 * Checked in order by isTimeInFreeze; each range is switched off once playback passes its end.
	 */
	private ArrayList<TimeRange> freezeRanges=new ArrayList<TimeRange>();
	/**
	 * Read only in init, where each range is handed to the decoder before it starts, so ranges
	 * added after init never reach the decoder.
	 */
	private ArrayList<TimeRange> repeatRanges=new ArrayList<TimeRange>();
	
	/**
	 * Last timestamp returned by computeCurrentTimeUs; while paused it advances one frame interval
	 * per call.
	 */
	private long currentTimeUs=0;
	/**
	 * Decoder position at the last decoded frame; the freeze test during a pause adds
	 * pauseOffsetUs to it.
	 */
	private long lastPositionUs=0;
	/**
	 * Total time spent paused or frozen, added to every later decoded timestamp so the output
	 * clock does not step back when decoding resumes.
	 */
	private long freezeOffsetUs=0;
	/**
	 * Time spent in the current pause only; reset to 0 as soon as a frame is decoded again.
	 */
	private long pauseOffsetUs=0;
	private long frameIntervalUs=40*1000;//默认按25帧计算.

	private FileParameter fileParameter=null;

	
	/**
	 * Keeps the size and crop setup in init to the first call.
	 */
	private boolean initialized = false;

	/**
	 * 在onFrameAvailable中通知.
	 */
	private Object waitLock = new Object();
	/**
	 * Set by onFrameAvailable and cleared by updateSurfaceTexture, both under waitLock;
	 * waitForNewFrame waits on it.
	 */
	private boolean frameSignaled = false;
	
	/**
	 * Returns true at once when waiting is pointless; otherwise waits up to 20 ms for
	 * onFrameAvailable. There is never a second wait: if the flag is still clear after one wait,
	 * or the wait is interrupted, false is returned and the caller goes on without a new frame.
	 */
	protected final boolean waitForNewFrame() {
		if (!isVisible() || frameSignaled || isDecodePause 
				|| (mediaPlayer!=null && mediaPlayer.isEnd() )
				) { //不显示,已有新帧,暂停中或解码已结束.
			return true;
		} else {
			synchronized (waitLock) {
				while (!frameSignaled) {
					try {
						waitLock.wait(20); //最长等待时间.
						if(!frameSignaled){
							Log.w("VideoLayer2", "wait timed out,return false "+(layerTag!=null?layerTag:""));
							return false;
						}
					} catch (InterruptedException ie) {
						Log.w("VideoLayer2", "wait timed InterruptedException "+(layerTag!=null?layerTag:""));
						return false;
					}
				}
				return true;
			}
		}
	}

	/**
	 * The decoder is created only when filePath is non-null and BoxMediaInfo.prepare succeeds.
	 * Otherwise mediaPlayer stays null, so canDecodeNextFrame and updateEndOfStream return false
	 * and computeCurrentTimeUs returns -1 unless paused.
	 */
	@Override
	protected final int init() {
		super.init();

		subLayerManager=new SubLayerManager(padWidth, padHeight, 1);
		oesFilter = new ExternalTextureFilter();
		textureMatrix = new float[16]; //当前帧的纹理矩阵.通过 surfaceTexture.getTransformMatrix来获取

		int textureId = OffscreenBuffer.createOesTexture(); //外部纹理.
		textureIds[0] = textureId;
		// The listener is registered before the decoder starts, so the first decoded frame is
		// reported.
		videoSurfaceTexture = new SurfaceTexture(textureIds[0]); //由外部纹理,构建成视频解码输出的surface.
		videoSurfaceTexture.setOnFrameAvailableListener(this);
		
		
		mediaInfo=new BoxMediaInfo(filePath, false);
		if(filePath!=null && mediaInfo.prepare()){
			videoSurface = new Surface(videoSurfaceTexture);
			mediaPlayer = new VideoDecoder(videoSurface, filePath);
			if (mediaPlayer.prepare()) {
				
				if(repeatRanges.size()>0){
					for(TimeRange tmp:repeatRanges){
						mediaPlayer.addRepeatRange(tmp.startUs, tmp.endUs, tmp.loopCnt);
					}
				}
				
				// A positive start time uses startFrom; zero or negative uses plain start().
				if(playStartUs>0)
					mediaPlayer.startFrom(playStartUs);
				else 
					mediaPlayer.start();
				
				// Per-frame step used while paused: 25 fps gives 1,000,000/25 = 40,000 us, and 30
				// fps gives 33,333 us after truncation.
				if(mediaInfo!=null)
				 frameIntervalUs=(long)(1000*1000f/mediaInfo.vFrameRate);
			} else {
				Log.e("VideoLayer2","Video Layer error,may be not support this format!");
			}
		}

		// Fits the target aspect ratio inside the pad. Pad 1280x720 with target 1080x1920 gives
		// width 720*1080/1920 = 405, which fits, so the display is 405x720. Pad 720x1280 with
		// target 1920x1080 gives height 405, so the display is 720x405. A square target takes the
		// smaller pad side for both dimensions.
		int tempWidth = padWidth;
		int tempHeight = padHeight;
		if(!initialized){ 
			initialized = true;
			float bufferRatio=(float)targetWidth/(float)targetHeight;
			//得到w,h后再设置裁剪.
			if(bufferRatio<1.0f){
				tempWidth =(int) (padHeight*targetWidth/(float)targetHeight);	
				if(tempWidth>padWidth){
					tempWidth=padWidth;
					tempHeight=(int) (padWidth*targetHeight/(float)targetWidth);
				}
			}else if(bufferRatio==1.0f){
				if(tempWidth>tempHeight)
					tempWidth=tempHeight;
				else
					tempHeight=tempWidth;
			}else{
				tempHeight = (int) (padWidth*targetHeight/(float)targetWidth);
				if(tempHeight>padHeight){
					tempHeight=padHeight;
					tempWidth=(int) (padHeight*targetWidth/(float)targetHeight);
				}
			}
			//对裁剪进行设置.
			layerFilter.setTextureScale(1.0f, 1.0f);
			// Crops only when the source exceeds the target. Ratios are fractions of the source
			// size, and the vertical ones are flipped because GL texture coordinates run
			// bottom-up. Source 1920x1080, target 1080x1080, cropX 420 and cropY 0 give left
			// 0.21875, right 0.78125, top 0 and bottom 1.
			if(layerWidth>targetWidth || layerHeight>targetHeight){
				//物体比目标,要大,则进行裁剪.
				float widthRatio=(float)targetWidth/(float)layerWidth;
				float heightRatio=(float)targetHeight/(float)layerHeight;
				float leftRatio=(float)cropX/(float)layerWidth;
				float topRatio=(float)cropY/(float)layerHeight;
				float rightRatio=leftRatio+widthRatio;
				float bottomRatio=1.0f-topRatio;
				float top=1.0f-(heightRatio+topRatio);
				if(rightRatio>1.0f) rightRatio=1.0f;
				if(bottomRatio>1.0f) bottomRatio=1.0f;
				layerFilter.setCropRect(leftRatio, rightRatio, top,bottomRatio);
			}
			displayWidth=tempWidth;
			displayHeight=tempHeight;
			layerFilter.setSize(displayWidth,displayHeight);
			layerFilter.setPosition(padWidth / 2.0f, padHeight / 2.0f);
			// Orthographic projection in pad pixels with the origin at the bottom-left, used by
			// renderToTarget.
			Matrix.orthoM(projectionMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
		}
		
		// Created on every init, unlike the one-time size setup above.
		frameBuffer=new FrameBuffer(this.padWidth,this.padHeight);
		
		onInitFinished();
		subLayerManager.setSize(displayWidth, displayHeight);
		
		endOfStream = false;
	    // Done last, so the thread woken in waitForInit sees a fully set-up layer.
	    synchronized (frameLock) {
	    	    frameReady = true; 
            frameLock.notify();
        }
		return 0;
	}

	@Override
	protected final void notifyProgress(Layer layer, long currentTimeUs) {
		if(progressListener!=null){
			progressListener.onProgress(layer, currentTimeUs);
		}
	}

	/**
	 * Returns null before init, because the SubLayerManager is created there, and after release.
	 */
	public SubLayer addSubLayer(){
		if(subLayerManager!=null){
			return subLayerManager.addSubLayer();
		}else{
			return null;
		}
	}
	public SubLayer addSubLayerUseMainFilter(boolean alphaLayer){ // 将使用videolayer的滤镜效果.
		if(subLayerManager!=null){
			return subLayerManager.addSubLayerUseMainFilter(alphaLayer);
		}else{
			return null;
		}
	}
	/**
	 * Applied only through computeCurrentTimeUs, which lifts the freeze once the position passes
	 * endUs.
	 */
	public void addTimeFreezeForExecute(long startUs,long endUs){ //只用于execute方式时,才能生效.   
		freezeRanges.add(new TimeRange(startUs, endUs));
	}
	public void addTimeRepeatForExecute(long startUs,long endUs,int loops){
		repeatRanges.add(new TimeRange(startUs, endUs,loops));
	}
	public void addTimeStretchForExecute(float stretch,long startUs,long endUs){ //时间拉伸控制.
		if(timeStretcher!=null)
			timeStretcher.addStretch(stretch, startUs, endUs);
	}

	/**
	 * Releases the decoder before deleting the texture and surfaces it renders into, and detaches
	 * the listener so the released SurfaceTexture no longer calls back here.
	 */
	@Override
	protected final void release() {
		super.release();
		
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if(textureIds[0]>0){
			GLES20.glDeleteTextures(1, textureIds, 0);
			textureIds[0]=0;
		}
		
		if(frameBuffer!=null){
			frameBuffer.release();
			frameBuffer=null;
		}
		
		if(subLayerManager!=null){
		   subLayerManager.release();
		   subLayerManager=null;
		}
		
		if(videoSurface!=null){
			videoSurface.release();
			videoSurface=null;
		}
		if(videoSurfaceTexture!=null){
			videoSurfaceTexture.setOnFrameAvailableListener(null);
			videoSurfaceTexture.release();
			videoSurfaceTexture=null;
		}
	}

	/**
	 * Clears frameReady, then waits with no timeout until init sets it again; interrupts are
	 * swallowed. It returns only after an init that completes after this call has started, and
	 * then returns true.
	 */
	@Override
	protected final boolean waitForInit() {

		synchronized (frameLock) {
            frameReady = false;
            while (!frameReady) {
                try {
										frameLock.wait();
				} catch (InterruptedException e) {
				}
            }
        }
	    return frameReady;
	}

	/**
	 * Latches the newest decoded image into the OES texture and reads its transform. hasNewFrame
	 * is cleared first, so a frame that arrives during the latch sets it again and shows up in the
	 * next isFrameUpdated.
	 */
	@Override
	protected final void updateFrame() {
		if(videoSurfaceTexture!=null){
			 synchronized(this){
				 hasNewFrame=false;
			 }
			 videoSurfaceTexture.updateTexImage();//在这里更新.
             videoSurfaceTexture.getTransformMatrix(textureMatrix);
         
		}
	}

	/**
	 * Hidden layers and AUTO_FLUSH mode always count as updated so they never hold up the pad;
	 * otherwise the result is whether a frame arrived since the last updateFrame.
	 */
	@Override
	protected final boolean isFrameUpdated() {
		if (!isVisible()) {
			return true;
		}
		if(updateMode==DrawPadUpdateMode.AUTO_FLUSH){
			return true;
		}
		
		synchronized(this){ 
			return hasNewFrame;
		}
	}

	/**
	 * Draws the OES texture with its transform into frameBuffer and rebinds the default
	 * framebuffer 0. That buffer's texture then becomes the layer texture and is fed to the
	 * sublayers before the base class step runs.
	 */
	@Override
	protected final void renderToFrameBuffer() {
		if(!skipFrame && !endOfStream){ 
			frameBuffer.bind();
			
			layerFilter.drawOes(oesFilter,textureIds[0],textureMatrix,null);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			
		   int tid=frameBuffer.getTextureId();
			setTextureId(tid);
			subLayerManager.render(tid, getOutputFrame());
			
			super.renderToFrameBuffer();
		}
	}

	/**
	 * The SurfaceTexture transform was already applied when drawing into frameBuffer, so the
	 * default texture matrix is used here; sublayers are drawn even when this layer is hidden.
	 */
	@Override
	protected final void renderToTarget() {

		if(!skipFrame && !endOfStream){
			 if(isVisible()){ 
			   layerFilter.drawToTarget(outputTarget, getOutputFrame(),projectionMatrix,BitmapTextureLoader.DEFAULT_TEXTURE_MATRIX,null);
			 }
			subLayerManager.draw(); //渲染
		}
	}

	public int getSubLayerSize() {
		if(subLayerManager!=null){
			return subLayerManager.getSubLayerSize();
		}else{
			return 0;
		}
	}

	public SurfaceTexture getVideoTexture() {
		return videoSurfaceTexture;
	}

	@Override
	protected final void onStart() {
		super.onStart();
		if(subLayerManager!=null){
			subLayerManager.onStart();
		}
	}

	@Override
	protected final void beginUpdate() {
		if (layerFilter != null) {
			layerFilter.beginUpdate();
		}
		
		if(subLayerManager!=null){
			subLayerManager.beginUpdate();
		}
	}

	@Override
	protected final void endUpdate() {
		if (layerFilter != null) {
			layerFilter.endUpdate();
		}
		if(subLayerManager!=null){
			subLayerManager.endUpdate();
		}
	}
	/**
	 * Copies the decoder's end flag into endOfStream, which gates rendering, decoding and timing.
	 * With no decoder the flag is left unchanged and false is returned.
	 */
	protected final boolean updateEndOfStream(){
		if(mediaPlayer!=null){
			 endOfStream=mediaPlayer.isEnd();
			return endOfStream;
		}else{
			return false;
		}
	}
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized(this){
		if(surfaceTexture==videoSurfaceTexture){
			surfaceTexture.getTimestamp();
			skipFrame=false; //新的帧 
			hasNewFrame=true;
			
			if(frameCallback!=null && updateMode==DrawPadUpdateMode.ALL_VIDEO_READY){
				frameCallback.onFrame(this, -1L);
			}
		}
	 }
		skipFrame=false; //新的帧 
        synchronized (waitLock) { //通知等待的线程,进行渲染.
        	frameSignaled = true;
            waitLock.notifyAll();
        }
	}

	/**
	 * Has no effect before init or when no decoder was created.
	 */
	public void pauseForExecute(){
		synchronized (pauseLock){
			if(mediaPlayer!=null){
			isDecodePause=pausedForExecute=true;
		   }
		}
	}
	public void removeAllSubLayer(){
		if(subLayerManager!=null){
			subLayerManager.removeAllSubLayer();
		}
	}
	public void removeSubLayer(SubLayer layer){
		if(layer!=null && subLayerManager!=null){
			subLayerManager.removeSubLayer(layer);
		}
	}
	/**
	 * Clears both flags together, so canDecodeNextFrame resumes decoding even inside a freeze
	 * range. computeCurrentTimeUs then retests freezes on the next decoded frame.
	 */
	public void resumeForExecute(){
		synchronized (pauseLock){
			isDecodePause=pausedForExecute=false;
		}
	}
	public void seekForExecute(long timeUs){ //调整视频位置.
		if(mediaPlayer!=null){
			mediaPlayer.seekTo(timeUs);
		}
	}
	/**
	 * 增加缩放功能.
	 */
	@Override
	public void setScale(float scale){
		// Scales from the display size fixed in init, not from the current size, so repeated calls
		// do not compound: display 720x405 at 0.5 gives 360x202.5.
		if(layerFilter!=null){
			float sx=displayWidth*scale;
			float sy=displayHeight*scale;
			layerFilter.setSize(sx, sy);
		}
	}
	@Override
	public void setScale(float scaleX,float scaleY){
	  if(layerFilter!=null){
		float sx=displayWidth*scaleX;
		float sy=displayHeight*scaleY;
		layerFilter.setSize(sx, sy);
		}
	}
	@Override
	public void setScaledValue(float targetW,float targetH){
		// Sets an absolute size in pixels, ignoring the display size.
		if(layerFilter!=null){
			layerFilter.setSize(targetW, targetH);
		}
	}
	
	public void setSpeedForExecute(float speed){
		if(timeStretcher!=null){
			timeStretcher.setSpeed(speed);
		}
	}
	public void setVideoLayerProgressListener(onVideoLayerProgressListener listener){ 
		this.progressListener=listener;
	}
	
	/**
	 * Swaps width and height for a 90 or 270 degree rotation only on API 21 and later. A target
	 * size is used only when both sides are positive; otherwise it equals the source size, and no
	 * crop happens.
	 */
	public VideoLayer2(Context context, FileParameter fileParam ,int outVideoWidth,int outVideoHeight,
			GlContext eglBase,DrawPadUpdateMode updateMode) {
		super(outVideoWidth,outVideoHeight,eglBase,updateMode);
	
		this.frameCallback=null;
		this.filePath=fileParam.filePath;
		this.fileParameter=fileParam;
		if(fileParameter.info.vRotateAngle==90 ||fileParameter.info.vRotateAngle==270){
			if(Build.VERSION.SDK_INT>=21){
				layerWidth=fileParam.info.vHeight;
				layerHeight=fileParam.info.vWidth;
			}else{
				layerWidth=fileParam.info.vWidth;
				layerHeight=fileParam.info.vHeight;
			}
		}else{
			layerWidth=fileParam.info.vWidth;
			layerHeight=fileParam.info.vHeight;
		}
		
		if(fileParameter.targetWidth>0 && fileParameter.targetHeight>0){
			targetWidth=fileParameter.targetWidth;
			targetHeight=fileParameter.targetHeight;
		}else{
			targetWidth=layerWidth;
			targetHeight=layerHeight;
		}
		
		cropX=fileParam.cropX;
		cropY=fileParam.cropY;

		playStartUs=fileParam.startTimeUs;
		
		layerFilter=new ImageFilter(rectDrawer);
	}
	/**
	 * Same as the first FileParameter constructor, except that the rotation swap does not depend
	 * on the API level.
	 */
	public VideoLayer2(Context context, FrameCallback fcb, FileParameter fileParam ,int outVideoWidth,int outVideoHeight,
			GlContext eglBase,DrawPadUpdateMode updateMode) {
		super(outVideoWidth,outVideoHeight,eglBase,updateMode);
	
		this.frameCallback=fcb;
		this.fileParameter=fileParam;
		this.filePath=fileParam.filePath;
		playStartUs=fileParam.startTimeUs;
		
		if(fileParameter.info.vRotateAngle==90 ||fileParameter.info.vRotateAngle==270){
			layerWidth=fileParam.info.vHeight;
			layerHeight=fileParam.info.vWidth;
		}else{
			layerWidth=fileParam.info.vWidth;
			layerHeight=fileParam.info.vHeight;
		}
		
		if(fileParameter.targetWidth>0 && fileParameter.targetHeight>0){
			targetWidth=fileParameter.targetWidth;
			targetHeight=fileParameter.targetHeight;
		}else{
			targetWidth=layerWidth;
			targetHeight=layerHeight;
		}
		
		cropX=fileParam.cropX;
		cropY=fileParam.cropY;
		
		layerFilter=new ImageFilter(rectDrawer);
	}
	
	
	/**
	 * Target equals the source size and the crop is 0, so init never crops and only fits the
	 * aspect ratio into the pad.
	 */
	public VideoLayer2(Context context, FrameCallback fcb,String filePath,int videoWidth,int videoHeight,int outVideoWidth,int outVideoHeight,
			GlContext eglBase,DrawPadUpdateMode updateMode) {
		super(outVideoWidth,outVideoHeight,eglBase,updateMode);
		this.frameCallback=fcb;
		this.filePath=filePath;

		layerWidth=videoWidth;
		layerHeight=videoHeight;
		targetWidth=videoWidth;
		targetHeight=videoHeight;
		cropX=0;
		cropY=0;
		layerFilter=new ImageFilter(rectDrawer);
	}
	public VideoLayer2(Context context,String filePath,long startUs, int videoWidth,int videoHeight,int outVideoWidth,int outVideoHeight,
			GlContext eglBase,DrawPadUpdateMode updateMode) {
		super(outVideoWidth,outVideoHeight,eglBase,updateMode);
		this.frameCallback=null;
		this.filePath=filePath;
		layerWidth=videoWidth;
		layerHeight=videoHeight;
		targetWidth=videoWidth;
		targetHeight=videoHeight;
		cropX=0;
		cropY=0;
		this.playStartUs=startUs;
		layerFilter=new ImageFilter(rectDrawer);
	}
	public VideoLayer2(String filePath,int videoWidth,int videoHeight,int outVideoWidth,int outVideoHeight,
			GlContext eglBase,DrawPadUpdateMode updateMode) {
		super(outVideoWidth,outVideoHeight,eglBase,updateMode);
        
		this.frameCallback=null;
		this.filePath=filePath;
		layerWidth=videoWidth;
		layerHeight=videoHeight;
		targetWidth=videoWidth;
		targetHeight=videoHeight;
		cropX=0;
		cropY=0;
		layerFilter=new ImageFilter(rectDrawer);
	}
	private int layerWidth,layerHeight;  //源视频的尺寸.
	private int targetWidth,targetHeight;//目标尺寸.
	/**
	 * Crop origin in source pixels, used only when the source exceeds the target.
	 */
	private int cropX,cropY;

	/**
	 * Read under this object's monitor, the same lock onFrameAvailable takes.
	 */
	@Override
	protected final boolean isDrawEnabled() {
		synchronized(this){
			return drawEnabled; 
		}
	}
	private onVideoLayerProgressListener progressListener=null;

	/**
	 * Asks the decoder for a frame only when it exists, is not at end of stream and is not paused;
	 * otherwise returns false without calling it.
	 */
	protected final boolean canDecodeNextFrame(){
		 return (!endOfStream && !isDecodePause && mediaPlayer!=null)?  mediaPlayer.decodeNextFrame() :false;
	}
	//当前是否处于Freeze中
	private boolean isTimeInFreeze(long currentPositionUs){
		// Range bounds are inclusive. A range the position has passed is made inactive, and
		// nothing here turns it back on, so seeking back before it does not freeze again.
		if(freezeRanges.size()==0){
			return false;
		}
		boolean isInFreeze=false;
		for(TimeRange tmp:freezeRanges){
			if(tmp.active){//可能有多个freeze,所以要轮询全部.
				if(currentPositionUs>=tmp.startUs && currentPositionUs<= tmp.endUs){
					isInFreeze=true;
					break;
				}else if(currentPositionUs>tmp.endUs){
					tmp.active=false;
				}
			}
		}
		return isInFreeze;
	}

	/**
	 * Returns -1 at end of stream, with no decoder, or when the decoder reports a PTS of -1. While
	 * paused, each call adds one frame interval to the clock and to both offsets, then retests the
	 * freeze at lastPositionUs+pauseOffsetUs. A freeze from 2,000,000 to 3,000,000 us, entered at
	 * 2,000,000 with 40,000 us frames, holds for 25 calls and ends on the 26th at 3,040,000.
	 */
	protected final long computeCurrentTimeUs() {
		long  currentTimeUs=-1;
		if(!endOfStream){
			if(isDecodePause){ //暂停,计算走过的长度.
				freezeOffsetUs=freezeOffsetUs+frameIntervalUs;
				pauseOffsetUs=pauseOffsetUs+frameIntervalUs; //如果在暂停状态,每次增加一帧的长度.
				// A pause set by pauseForExecute lasts until resumeForExecute; a freeze ends past
				// its range.
				isDecodePause = pausedForExecute || isTimeInFreeze(lastPositionUs+pauseOffsetUs);
				
				this.currentTimeUs=this.currentTimeUs+frameIntervalUs;
				currentTimeUs=this.currentTimeUs;
			}else{
				if(mediaPlayer!=null){
					long decodePTS=mediaPlayer.getPresentationTime(); //解码的PTS.
					if(decodePTS!=-1){
						lastPositionUs=mediaPlayer.getCurrentPositionUs(); //解码器的当前时间戳.
						long  positionUs=lastPositionUs;
						if(callbackHandler!=null && progressListener!=null ){
							// The 64-bit position is split into high and low 32-bit halves, one
							// for each int argument of the message.
							callbackHandler.sendMessage(callbackHandler.obtainMessage(7804, (int)(positionUs>>32), (int)positionUs));
						}
						isDecodePause = pausedForExecute || isTimeInFreeze(lastPositionUs);
						pauseOffsetUs=0;
						// The PTS is multiplied by 1000 for stretchTime and divided back
						// afterwards, then shifted by the total time spent frozen or paused so
						// far.
						currentTimeUs=decodePTS*1000;
						currentTimeUs=timeStretcher.stretchTime(currentTimeUs)/1000; //获取拉伸后的时间戳.
						currentTimeUs=currentTimeUs+freezeOffsetUs;
						this.currentTimeUs=currentTimeUs;
					}
				}
			}
		}
		return currentTimeUs;
	}


	/**
	 * Latches only when onFrameAvailable has signaled a frame. The signal is cleared first under
	 * waitLock, so a frame arriving during updateTexImage is signaled again for the next call.
	 */
	protected final void updateSurfaceTexture() {
     if(frameSignaled){
 		synchronized (waitLock) {
            frameSignaled = false;
        }
        
        videoSurfaceTexture.updateTexImage();
        videoSurfaceTexture.getTransformMatrix(textureMatrix);
     }
	}
}
