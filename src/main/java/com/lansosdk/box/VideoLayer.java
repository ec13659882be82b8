/*
 * Decodes a video file into an external OES texture through a SurfaceTexture and draws it as one
 * layer of a drawing pad, optionally with a blurred and enlarged copy behind it, a pulsing tinted
 * sub image and extra sub layers. The constructors record the source size, the display size and
 * the crop offsets, and onCreate, on the GL thread, builds the texture, starts the decoder, fits
 * the image into the pad and releases waitForCreate. The frame-available callback sets flags under
 * the instance lock and frameAvailableLock, and awaitFrameAvailable, isFrameReady, updateTexture
 * and updateTextureIfArrived read or clear those flags. getCurrentPlayTimeUs steps the decoder and
 * applies freeze, repeat and speed ranges to the reported time, after which onPrepareDraw renders
 * to an offscreen target and onDraw composites it.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import opengl.gpu.image.filter.core.BlurFilter;

import java.util.ArrayList;

public class VideoLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener{
	
	
	/**
	 * Paired with frameSignaled: onCreate sets the flag and notifies, and waitForCreate blocks on
	 * this lock until then.
	 */
	private Object frameLock=new Object();
	private volatile boolean frameSignaled=false;

	/**
	 * Wraps oesTextureIds[0]; the decoder writes into it through decoderSurface, and each
	 * updateTexImage call latches the newest frame into that texture.
	 */
	private SurfaceTexture videoTexture;
	private Surface decoderSurface=null;
	private float[] textureMatrix;//renderTexure时的矩阵.
	private VideoDecoder videoDecoder=null;
	private boolean frameStale=true;//还没有帧到来时为true.
	/**
	 * Guarded by the instance lock. onFrameAvailable sets it, updateTexture clears it, and
	 * isFrameReady reports it.
	 */
	private boolean hasNewFrame=false;//判断是否有新的frame到来.
	private boolean decodeFinished=false;//解码结束的标志
	/**
	 * When true, the frame callback receives the SurfaceTexture timestamp; otherwise it receives
	 * -1.
	 */
	private boolean timestampEnabled=false;
	
	private onVideoLayerProgressListener progressListener=null;
	private FrameCallback frameCallback=null;
	
	private int videoWidth=0;//视频的原始宽度.
	private int videoHeight=0;
	/**
	 * Target size after cropping; it comes from the FileParameter when both values are positive,
	 * and otherwise equals the source size.
	 */
	private int displayWidth;
	private int displayHeight;
	/**
	 * Pixel offsets of the crop window inside the source frame; onCreate turns them into
	 * texture-coordinate fractions.
	 */
	private int cropX=0;
	private int cropY=0;
	private String filePath=null;
	private long startPositionUs=0;//需要从视频的N秒外开始解码
	private BoxMediaInfo mediaInfo=null;
	private FileParameter fileParameter=null;

	private int[] oesTextureIds = new int[1];//解码视频的纹理
	private int outputWidth;//经过适配后的输出宽度
	private int outputHeight;
	/**
	 * Keeps the fit and crop computation in onCreate to its first run.
	 */
	private boolean initialized=false;
	/**
	 * 用来在背后渲染一个放大的同样的纹理, 产生模糊效果.
	 */
	private boolean blurInitialized=false;
	
	
	/**
	 * Orthographic projection over pad pixels, built in onCreate.
	 */
	private float[] projectionMatrix = new float[16];
	private BlurProgram blurProgram;
	/**
	 * Orthographic projection over the display size, built when blur is first used.
	 */
	private float[] blurProjectionMatrix = new float[16];
	private ImageFilter backgroundBlurFilter =null; // 背景的滤镜
	private BlurFilter blurFilterHorizontal=null;
	private BlurFilter blurFilterVertical=null;
	
	private final FullRectFilter fullRectFilter = new FullRectFilter(DrawTarget.FULL_RECTANGLE);
	/**
	 * Guards blurEnabled and blurFactor between the public setters and the blur drawing in onDraw.
	 */
	private final Object blurLock=new Object();
	private SubLayerManager subLayerManager;
	private ExternalTextureFilter frameDrawer=null;
	
	/**
	 * Pad-sized target used when imageRenderLast is false; renderDrawer is the target used when it
	 * is true.
	 */
	private FrameBuffer frameBuffer=null;
	private OffscreenBuffer renderDrawer=null;
	/**
	 * True means the main image goes through renderDrawer at the fitted output size; adding a sub
	 * layer switches it to false, so the image goes through the pad-sized frameBuffer.
	 */
	private boolean imageRenderLast=true;

	/**
	 * Read on every getCurrentPlayTimeUs call through isTimeFrozen, so ranges added at any time
	 * take effect; entries disable themselves once passed.
	 */
	private ArrayList<TimeRange>  freezeRanges=new ArrayList<TimeRange>();
	/**
	 * Copied into the decoder only in onCreate, so a repeat range added later is never applied.
	 */
	private ArrayList<TimeRange> repeatRanges=new ArrayList<TimeRange>();
	
	private TimeStretcher timeStretcher=new TimeStretcher();
	private long currentTimeUs=0; //目前的时间.
	private long lastDecodeUs=0;//上一次解码的时间.
	private long stretchOffsetUs=0;//加速后的PTS
	private long pausedElapsedUs=0;//冻结的间隔时的PTS
	public boolean isDecodePause=false;//解码是否暂停的标志(用在冻结帧的地方)
	/**
	 * Set by pauseForExecute so that the freeze recomputation in getCurrentPlayTimeUs cannot clear
	 * isDecodePause until resumeForExecute.
	 */
	private boolean pausedForExecute=false;
	private Object pauseLock=new Object();
	/**
	 * Replaced in onCreate by 1e6 / frame rate, for example 1000000 / 30 = 33333 us; it is the
	 * step used while decoding is paused.
	 */
	private long frameDurationUs=40000L;//默认分辨一帧新数据的时间间隔
	
	//----------------------------------------------背景模糊.
	
	private boolean blurEnabled =false;
	/**
	 * Stored so that the blur filters created lazily in onPrepareDraw start with the last
	 * requested factor.
	 */
	private float blurFactor =1.0f;
	private BlurRender blurRender=null;
	
	
	//------------------------------------------------图片辅助层.
	private SubLayer subLayer=null;//辅助层
	/**
	 * The pulse runs while enabled; onDraw counts frames in subImageFrameCount and turns it off
	 * once the count exceeds 20.
	 */
	private boolean subImageEnabled=false;
	private boolean subImageFade=false;
	private int subImageFrameCount=0;
	private float subImageScaleFactor=1;

	/**
	 * Paired with frameArrived: onFrameAvailable sets it and notifies all waiters,
	 * awaitFrameAvailable waits on it, and updateTextureIfArrived clears it.
	 */
	private Object frameAvailableLock=new Object();
	private boolean frameArrived=false;
	
	
	public VideoLayer(Context ctx, FileParameter fileParam, int padWidth, int padHeight, b.a.a.a.a.x shareContext, DrawPadUpdateMode mode) {
		super( padWidth, padHeight, shareContext,mode);
		
		this.frameCallback=null;
		this.filePath=fileParam.filePath;
		this.fileParameter=fileParam;
		
		
		//旋转90/270度时, 5.0及以上系统交换宽高.
		if(fileParameter.info.vRotateAngle == 90 || fileParameter.info.vRotateAngle == 270){
			
			// For 90 or 270 degree rotations, width and height are swapped only on Lollipop and
			// later; older systems keep the stored dimensions.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				videoWidth=fileParameter.info.vHeight;
				videoHeight=fileParameter.info.vWidth;
			}else{
				videoWidth=fileParameter.info.vWidth;
				videoHeight=fileParameter.info.vHeight;
			}
		}else{
			videoWidth=fileParameter.info.vWidth;
			videoHeight=fileParameter.info.vHeight;
		}

		// An explicit display size applies only when both values are positive; otherwise the image
		// is shown at source size and the crop below never triggers.
		if(fileParameter.width>0 && fileParameter.height>0){
			displayWidth=fileParameter.width;
			displayHeight=fileParameter.height;
		}else{ //使用原始的宽度
			displayWidth=videoWidth;
			displayHeight=videoHeight;
		}
		cropX=fileParameter.cropX;
		cropY=fileParameter.cropY;
		
		this.startPositionUs=fileParam.startTimeUs;
		imageFilter=new ImageFilter(fullRectFilter);
		// Only the SubLayer object is built here; its renderer is set up in onCreate on the GL
		// thread.
		subLayer=new SubLayer(padWidth,padHeight); // 新建一个subLayer
	}
	
	public VideoLayer(Context ctx,FrameCallback cb ,FileParameter fileParam, int padWidth, int padHeight, b.a.a.a.a.x shareContext, DrawPadUpdateMode mode) {
		super( padWidth, padHeight, shareContext,mode);
		
		this.frameCallback=cb;
		this.filePath=fileParam.filePath;
		this.startPositionUs=fileParam.startTimeUs;
		this.fileParameter=fileParam;
		//旋转90/270度时交换宽高.
		if(fileParameter.info.vRotateAngle == 90 || fileParameter.info.vRotateAngle==270){ 
			videoWidth=fileParameter.info.vHeight;
			videoHeight=fileParameter.info.vWidth;
		}else{
			videoWidth=fileParameter.info.vWidth;
			videoHeight=fileParameter.info.vHeight;
		}
		
		if(fileParameter.width>0 && fileParameter.height>0){
			displayWidth=fileParameter.width;
			displayHeight=fileParameter.height;
		}else{
			displayWidth=videoWidth;
			displayHeight=videoHeight;
		}
		cropX=fileParameter.cropX;
		cropY=fileParameter.cropY;
		
		
		imageFilter=new ImageFilter(fullRectFilter);
		subLayer=new SubLayer(padWidth,padHeight); // 新建一个subLayer
	}
	
	public VideoLayer(Context ctx,FrameCallback cb,String filePath,int videoWidth,int videoHeight,int padWidth, int padHeight, b.a.a.a.a.x shareContext, DrawPadUpdateMode mode) {
		super( padWidth, padHeight, shareContext,mode);
		
		this.frameCallback=cb;

		// With no FileParameter, fileParameter stays null, startPositionUs stays 0 and no crop is
		// applied.
		this.filePath=filePath;
		this.videoWidth=videoWidth;
		this.videoHeight=videoHeight;
		this.displayWidth=videoWidth;
		this.displayHeight=videoHeight;
		this.cropX=0;
		this.cropY=0;
		imageFilter=new ImageFilter(fullRectFilter);
		subLayer=new SubLayer(padWidth,padHeight); // 新建一个subLayer
	}
	
	/**
	 * 直接传递一个文件进来, 进行合并.
	 */
	public VideoLayer(Context ctx,String filePath,long startPositionUs,int videoWidth, int videoHeight, int padWidth, int padHeight, b.a.a.a.a.x shareContext, DrawPadUpdateMode mode) {
		super( padWidth, padHeight, shareContext,mode);
		
		this.frameCallback=null;

		this.filePath=filePath;
		this.videoWidth=videoWidth;
		this.videoHeight=videoHeight;
		this.displayWidth=videoWidth;
		this.displayHeight=videoHeight;
		this.cropX=0;
		this.cropY=0;
		this.startPositionUs=startPositionUs;
		imageFilter=new ImageFilter(fullRectFilter);
		subLayer=new SubLayer(padWidth,padHeight); // 新建一个subLayer
	}

	/**
	 * 在冻结区间内时返回true; 已经过去的区间会被关闭.
	 */
	private boolean isTimeFrozen(long ts)
	{
	    // Walks the ranges in insertion order and stops at the first enabled range that contains
	    // ts. Any enabled range that ends before ts is switched off so it can never freeze again:
	    // with ranges [1s,2s] and [5s,6s], ts=3s disables the first and returns false.
	    boolean rv = false;
	    if(freezeRanges.size()!=0) {
		    for(TimeRange tr : freezeRanges){
		        if(tr.enabled){
		            if(ts >= tr.startUs && ts <= tr.endUs){
		                rv=tr.enabled;
		                break;
		            } else if (ts > tr.endUs){
		                tr.enabled = false;	                
		            }
		        }
		    }
		}
	    return rv;
	}

	/**
	 * 最多等待20ms的新帧; 超时或被中断时返回false.
	 */
	protected final boolean awaitFrameAvailable()
	{
	    // Starts as true, so the method returns at once when the layer is hidden, a frame is
	    // already pending, decoding is paused or the decoder has ended.
	    boolean frameArrive=true;
	    if ( isVisible() &&
	         !frameArrived &&
	         !isDecodePause &&
	         (videoDecoder==null ||  !videoDecoder.isEnd())
	       ){
	        synchronized (frameAvailableLock) {
	             while(!frameArrived){
	                  try{
	                       // Only one timed wait happens: if no frame has arrived after it
	                       // returns, whether by timeout or by an early wakeup, the loop gives up
	                       // with false. frameArrived is not cleared here.
	                       frameAvailableLock.wait(20); //等待onFrameAvailable发送的信号,不超过20ms.
	                       if(!frameArrived){
	                    	   frameArrive=false;
	                    	   Log.w("VideoLayer",layerTag+"[VideoLayer]awaitFrameAvailable--->wait timed out,return false ");
	                    	   break;
	                       }
	                  }catch(InterruptedException ie){
	                	  Log.w("VideoLayer",layerTag+" awaitFrameAvailable--->InterruptedException,return false ");
	                      frameArrive=false;
	                      break;
	                  }
	             }
	        }
	    }
	    return frameArrive;
	}

	@Override
	protected final int onCreate() {
		
		super.onCreate();
		
		// The sub layer manager is created here, so addSubLayer returns null on any layer whose
		// onCreate has not run.
		subLayerManager=new SubLayerManager(padWidth,padHeight,1);
		
		frameDrawer = new ExternalTextureFilter();
		subLayer.initRenderer(new FullRectFilter(DrawTarget.FULL_RECTANGLE));
		
		textureMatrix = new float[16];
		
		// The listener is registered before the decoder gets its output surface, so the decoder's
		// first frame reaches onFrameAvailable.
		oesTextureIds[0] = OffscreenBuffer.createTexture();
		videoTexture = new SurfaceTexture(oesTextureIds[0]);
		videoTexture.setOnFrameAvailableListener(this);
		
		mediaInfo=new BoxMediaInfo(this.filePath,false);
		
		// If the path is null or the media probe fails, videoDecoder stays null: canReadFrame then
		// returns false and getCurrentPlayTimeUs returns -1.
		if(filePath!=null && mediaInfo.prepare()){
			decoderSurface = new Surface(videoTexture);
			videoDecoder = new VideoDecoder(decoderSurface, filePath); //解码
			
			if(videoDecoder.prepare()){
				// Repeat ranges are handed over before start, which is the only point where the
				// decoder receives them.
				if(repeatRanges.size() > 0){
					for(TimeRange tr : repeatRanges){
						videoDecoder.addRepeatRange(tr.startUs, tr.endUs, tr.loopCnt);
					}
				}
				if(startPositionUs>0){ 
					videoDecoder.start(startPositionUs); //如果是有开始时间的情况
				}else{
					videoDecoder.start(); 
				}
				if(mediaInfo!=null){
					frameDurationUs=(long) (1000000f/mediaInfo.vFrameRate);
				}
			}else{
				Log.e("VideoLayer", "Video Layer error,may be not support this format!");
			}
		}
	   
		int padWidth=this.padWidth;
		int padHeight=this.padHeight;
		// Fits the display aspect into the pad. Pad 720x1280 with display 1920x1080 (ratio 1.78)
		// gives width 720 and height 1080*720/1920 = 405; display 1080x1920 gives height 1280 and
		// width 720. A square display takes the shorter pad side.
		if (!initialized) {
			initialized = true;
			float displayScale = (float) displayWidth / (float) displayHeight;
			if (displayScale < 1 ) {//宽<高
				outputHeight = padHeight; //压满高,适配宽.
				outputWidth = (int)((float) (displayWidth * padHeight) / (float) displayHeight);
			} else if (displayScale == 1) { //方
				if(padWidth>padHeight){
					outputHeight = padHeight;
					outputWidth = padHeight;
				}else{
					outputWidth = padWidth;
					outputHeight = padWidth;
				}
			} else { //宽>高
				outputWidth = padWidth;
				outputHeight = (int)((float) (displayHeight * padWidth) / (float) displayWidth);
			}
			
			
			// Fractions of the pad the fitted image covers, for example 720/720 = 1 and 405/1280 ≈
			// 0.316.
			float xo=(float)outputWidth/(float)padWidth;
			float yo=(float)outputHeight/(float)padHeight;

			imageFilter.setScaleRatio(xo,yo);
			
			// Crops only when the display size is smaller than the source. The texture y axis runs
			// upward, so the top edge is 1 minus the y offset. Source 1920x1080 with display
			// 960x540 at (480,270) gives left 0.25, right 0.75, top 0.75 and bottom 1-(0.5+0.25) =
			// 0.25.
			if(videoWidth >displayWidth || videoHeight > displayHeight){
				
                float cropratioWidth = (float)displayWidth / (float)videoWidth;
                float cropRatioHeight = (float)displayHeight / (float)videoHeight;
                
                float dL=(float)cropX/(float)videoWidth; //视频左边需要裁剪的比例;
                float dT=1- (float)cropY/(float)videoHeight;//视频顶部需要裁剪的比例
                float dB=1-( (float)cropRatioHeight+(float)cropY/(float)videoHeight);
                
                float dR=dL+cropratioWidth;   //视频右边需要裁剪的比例
                
                if(dR>1) dR=1;
                if(dT>1) dT=1;
                
                imageFilter.setCropRect(dL,dR,dB,dT);
			} 

	        if(imageRenderLast){ //肯定要先设置它的宽高
				layerWidth=outputWidth;
				layerHeight=outputHeight;
			}else{
				layerWidth=this.padWidth;
				layerHeight=this.padHeight;	
			}
	        // renderProgram belongs to the base Layer and may not exist yet; setImageRenderLast
	        // repeats this call later.
	        if(renderProgram!=null){
	        	renderProgram.setOutputSize(layerWidth,layerHeight,0);
	        }
	        
	        // Scale is given as half extents and position as the centre, so the image is centred
	        // over the whole pad; setScale(float) uses the same half-size convention.
	        imageFilter.setScale(this.padWidth*0.5f,this.padHeight*0.5f); //居中
	        imageFilter.setPosition(this.padWidth/2f,this.padHeight/2f);
	        
	        subLayer.setScale(this.padWidth*0.5f,this.padHeight*0.5f);
	        subLayer.setPosition(this.padWidth/2.f, this.padHeight/2f);
	        
			Matrix.orthoM(projectionMatrix, 0, 0, this.padWidth, 0, this.padHeight, -1, 1);

	         // Centred on the display size for now; the first blurred frame moves it to the pad
	         // centre and scales it.
	         backgroundBlurFilter =new ImageFilter(new FullRectFilter(DrawTarget.FULL_RECTANGLE));
	         
	         backgroundBlurFilter.setPosition(displayWidth/2f, displayHeight/2f); //居中平移.
	         subLayer.setAlphaPercent(0.5f);
		}
		// These targets are rebuilt on every onCreate at pad size, outside the initialized guard.
		frameBuffer=new FrameBuffer(this.padWidth, this.padHeight);
		renderDrawer=new OffscreenBuffer(this.padWidth,this.padHeight);
		
		afterCreate();

		// Sized only after layerWidth and layerHeight have been settled above.
		subLayerManager.setSize(layerWidth, layerHeight);
		decodeFinished = false;
		
		subLayer.onSizeChanged(this.padWidth, this.padHeight);
		
		// The signal comes last, so a thread released from waitForCreate sees a fully built layer.
		synchronized (frameLock){
			frameSignaled =true;
			frameLock.notify();
		}
		return 0;
	}

	@Override
	protected final void notifyProgress(Layer layer, long timeUs) {
		if(progressListener!=null){
			progressListener.onProgress(layer, timeUs);
		}
	}

	protected final void enableTimestamp(boolean enable) {
		timestampEnabled=enable;
	}

	/**
	 * 增加一个辅助层, 主层改为先画.
	 */
	public SubLayer addSubLayer(){
		// Switching to the pad-sized framebuffer path lets sub layers work on a texture that
		// covers the whole pad.
		SubLayer layer;
		if(subLayerManager!=null){
			setImageRenderLast(false);
			layer=subLayerManager.addSubLayer();
		}else{
			layer=null;
		}
		return layer;
	}

	public SubLayer addSubLayerUseMainFilter(boolean useMainFilter){
		SubLayer layer;
		if(subLayerManager!=null){
			setImageRenderLast(false);
			layer=subLayerManager.addSubLayerUseMainFilter(useMainFilter);
		}else{
			layer=null;
		}
		return layer;
	}

	/**
	 * Times are in microseconds and are compared against the decoder's sample time, not the
	 * stretched output time.
	 */
	public void addTimeFreezeForExecute(long startUs, long endUs){
		freezeRanges.add(new TimeRange(startUs, endUs));
	}

	public void addTimeRepeatForExecute(long startUs, long endUs, int loopCnt){
		repeatRanges.add(new TimeRange(startUs, endUs, loopCnt));
	}

	public void addTimeStretchForExecute(float rate, long startUs, long endUs){
		if(timeStretcher!=null){
			timeStretcher.addRange(rate, startUs, endUs);
		}
	}

	@Override
	protected final void onRelease(){
		
		super.onRelease();
		
		// Teardown order is decoder, then its Surface, then the SurfaceTexture, then the GL
		// texture, so nothing still writes into a released object. glDeleteTextures needs the GL
		// context current on this thread.
		if(videoDecoder!=null){
			videoDecoder.release();
			videoDecoder=null;
		}
		if(decoderSurface!=null){
			decoderSurface.release();
			decoderSurface=null;
		}
		if(videoTexture!=null){
			videoTexture.release();
			videoTexture=null;
		}

		
		if (oesTextureIds[0] > 0) {
			GLES20.glDeleteTextures(1, oesTextureIds, 0);
			oesTextureIds[0] = 0;
		}
		
		if(blurProgram!=null) {
			blurProgram.release();
			blurProgram = null;
		}
		if(subLayer!=null){
			subLayer.onRelease();
			subLayer=null;
		}
		
		if(blurFilterVertical!=null) {
			blurFilterVertical.onDestroy();
			blurFilterVertical=null;
		}
		
		if(blurRender!=null){
			blurRender.release();
			blurRender=null;
		}
		if(frameBuffer!=null){
			frameBuffer.release();
			frameBuffer=null;
		}
		
		if(renderDrawer!=null){
			renderDrawer.release();
			renderDrawer=null;
		}
		
		if(subLayerManager!=null){
			subLayerManager.release();
			subLayerManager=null;
		}
	
	}
	
	
	/**
	 * 阻塞直到onCreate执行完成.
	 */
	@Override
	protected final boolean waitForCreate() {
		// Returns at once if onCreate has already signalled. Interrupts are swallowed and the wait
		// goes on.
		synchronized (frameLock) {
			while (!frameSignaled) {
				try {
					frameLock.wait();
				} catch (InterruptedException ie) {}
			}
		}
		// Only reachable after the flag is set, so the result is true.
		return frameSignaled;
	}
	
	
	/**
	 * 更新textureMatrix
	 */
	@Override
	protected final void updateTexture() {
		if(videoTexture!=null) {
			// The flag is cleared before latching, so a frame that arrives during updateTexImage
			// sets it again and is not lost.
			synchronized(VideoLayer.this) {
				hasNewFrame = false;
			}
			videoTexture.updateTexImage();//update image
			videoTexture.getTransformMatrix(textureMatrix);
		}
	}

	@Override
	protected final boolean isFrameReady() {
		final boolean ready;
		// A hidden layer and AUTO_FLUSH mode never hold the pad back waiting for a new decoded
		// frame.
		if (!isVisible() || updateMode == DrawPadUpdateMode.AUTO_FLUSH){
			ready = true;
		}else{
			synchronized(VideoLayer.this) {
				ready = hasNewFrame;
			}
		}
		return ready;
	}


	@Override
	protected final void onPrepareDraw() { //先画到自己的FBO上
		// Nothing is drawn before the first frame has arrived or after decoding has ended.
		if (frameStale || decodeFinished){
			return;
		}
		 
		int texture=0;
		if(imageRenderLast){
			// The last-rendered path draws the OES texture at the fitted size without
			// textureMatrix; onDraw applies that matrix later.
			imageFilter.draw(renderDrawer, oesTextureIds[0]);
			texture=renderDrawer.getFrameTexture();
		}else{
			frameBuffer.bind();
			// The framebuffer path applies textureMatrix now and rebinds the default framebuffer,
			// so the result is a plain 2D texture that onDraw draws with the default matrix.
			imageFilter.draw(frameDrawer, oesTextureIds[0], projectionMatrix, textureMatrix, null);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			texture=frameBuffer.getTexture();
		}
		
		if(blurEnabled){
			// The blur chain is built once, on the first blurred frame, using the stored
			// blurFactor. A horizontal pass runs inside blurRender, and the vertical pass is
			// applied when the background is drawn.
			if(!blurInitialized){ //第一次使用时创建背景模糊的渲染.
				blurInitialized=true;
				blurRender=new BlurRender(padWidth, padHeight, padWidth, padHeight, 102);
				blurFilterHorizontal=new BlurFilter(true);
				blurFilterHorizontal.setBlurSize(blurFactor);
				blurRender.addFilter(blurFilterHorizontal);
				blurFilterVertical=new BlurFilter(false);
				blurFilterVertical.setBlurSize(blurFactor);
				blurProgram=new BlurProgram(blurFilterVertical.getFragmentShader());
				blurFilterVertical.init(blurProgram.getProgram());
				blurFilterVertical.onOutputSizeChanged(padWidth, padHeight);
				
				//背景按长边铺满.
				int max=Math.max(padWidth, padHeight);
				float w;
				float h;
				if(displayWidth>displayHeight){
					w=(float)max*displayWidth/displayHeight;
					h=max;
				}else{
					w=max;
					h=displayHeight*w/displayWidth;
				}
				backgroundBlurFilter.setScale(w, h);
				backgroundBlurFilter.setPosition(padWidth/2f, padHeight/2f);
				Matrix.orthoM(blurProjectionMatrix, 0, 0, displayWidth, 0, displayHeight, -1, 1);
			}
			blurRender.render(texture);
		}
		
		// Sub layers get the freshly rendered frame as input. super.onPrepareDraw runs last, so
		// the base layer sees the draw texture set here.
		setDrawTexture(texture);
		subLayerManager.renderFrame(texture, getDrawTexture());
		if(subLayer!=null){
			subLayer.setParentTexture(getDrawTexture());
			subLayer.onPrepareDraw();
		}
	 	super.onPrepareDraw();

	}

	@Override
	protected final void onDraw() {
		
		if (frameStale || decodeFinished){
			return;
		}
		
     if(isVisible()){
		if(imageRenderLast){
			// The blurred background is drawn first so the main image sits on top of it.
			synchronized (blurLock){
					if (blurEnabled &&  backgroundBlurFilter !=null && blurRender != null){
						backgroundBlurFilter.drawTexture(blurProgram, blurRender.getTexture(), blurProjectionMatrix, textureMatrix, blurFilterVertical);
					}
			}
			
			imageFilter.drawTexture(renderProgram,getDrawTexture(), projectionMatrix, textureMatrix, null);
		
			if(subImageEnabled) {

				// The pulse lasts 21 frames: the frame on which the count reaches 21 still draws
				// and then switches the pulse off. Without fade, the scale grows from 1.0 to 3.0
				// in steps of 0.1.
				subImageFrameCount++;
				
				if(subImageFrameCount > 20)	{
					subImageEnabled=false;
					subImageFrameCount=0;
				}
				
				// Without fade, a 0.3 tint and 0.3 alpha are reapplied on every frame; with fade,
				// the sub layer keeps whatever colour and alpha it already has.
				if(!subImageFade) {
					subLayer.setRedPercent(0.3f);
					subLayer.setGreenPercent(0.3f);
					subLayer.setBluePercent(0.3f);
					setSubImageAlpha(0.3f);
					setSubImageScale(subImageScaleFactor);
					
					subImageScaleFactor+=0.1f;
				}
				
				if(subLayer!=null) {
					subLayer.setMatrices(projectionMatrix,textureMatrix);
					subLayer.onDraw();
				}
				
			}
			
		}else{
			synchronized (blurLock){
					if (blurEnabled && backgroundBlurFilter != null && blurRender != null){
						backgroundBlurFilter.drawTexture(blurProgram, blurRender.getTexture(), blurProjectionMatrix, BitmapTextureLoader.DEFAULT_MATRIX, blurFilterVertical);
					}
			}
			imageFilter.draw(renderProgram,getDrawTexture(), projectionMatrix, BitmapTextureLoader.DEFAULT_MATRIX, null);
			
			if(subImageEnabled) {
				subImageFrameCount++;
				
				if(subImageFrameCount > 20)	{
					subImageEnabled=false;
					subImageFrameCount=0;
				}
				
				if(!subImageFade) {
					subLayer.setRedPercent(0.3f);
					subLayer.setGreenPercent(0.3f);
					subLayer.setBluePercent(0.3f);
					setSubImageAlpha(0.3f);
					setSubImageScale(subImageScaleFactor);
					
					subImageScaleFactor+=0.1f;
				}
				
				if(subLayer!=null) {
					subLayer.setMatrices(projectionMatrix,BitmapTextureLoader.DEFAULT_MATRIX);
					subLayer.onDraw();
				}
				
			}
		}
     }
		
		// Sub layers are drawn even when the main layer is hidden.
		subLayerManager.drawAll();
	}


	/**
	 * 取得辅助层的数量
	 */
	public int getSubLayerSize(){
		return subLayerManager!=null?subLayerManager.getSubLayerCount():0;
	}
	
	/**
	 * 得到视频的SurfaceTexture.
	 */
	public SurfaceTexture getVideoTexture(){
		return videoTexture;
	}

	@Override
	protected final void onDrawEnd() {
		
		super.onDrawEnd();
		
		if(subLayerManager!=null){
			subLayerManager.onDrawEnd();
		}
	
	}

	@Override
	protected final void onPause() {
		
		if(backgroundBlurFilter != null) {
			backgroundBlurFilter.pause();
		}
		
		if(imageFilter!=null) {
			imageFilter.pause();
		}

		if(subLayer!=null){
			subLayer.onPause();
		}
		if(subLayerManager!=null){
			subLayerManager.pause();
		}
	}

	/**
	 * 在恢复的时候,调用这里.
	 */
	@Override
	protected final void onResume() {
		
		if(backgroundBlurFilter != null) {
			backgroundBlurFilter.resume();
		}
		
		if(imageFilter!=null) {
			imageFilter.resume();
		}

		if(subLayer!=null){
			subLayer.onResume();
		}
		if(subLayerManager!=null){
			subLayerManager.resume();
		}
	}
	
	protected final boolean isDecodeFinished(){
		// Copies the decoder's end state into decodeFinished, which the draw methods, canReadFrame
		// and getCurrentPlayTimeUs check; with no decoder it returns false and leaves the flag
		// unchanged.
		if(videoDecoder!=null){
			decodeFinished= videoDecoder.isEnd();
			return decodeFinished;
		}
		return false;
	}

	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized(VideoLayer.this) {
			// Callbacks for any other SurfaceTexture are ignored. The frame callback runs while
			// the instance lock is held, and only in ALL_VIDEO_READY mode.
			if(surfaceTexture==videoTexture) {
				long timestamp=surfaceTexture.getTimestamp();
					frameStale = false;
					hasNewFrame = true;
					if(frameCallback!=null && updateMode==DrawPadUpdateMode.ALL_VIDEO_READY){
						if(timestampEnabled){							
							frameCallback.onFrame(this,timestamp);
						}else{
							frameCallback.onFrame(this,-1);
						}
					}
			}
		}
		
		frameStale = false;
		// Waking every waiter lets awaitFrameAvailable return early instead of waiting out its 20
		// ms.
		synchronized (frameAvailableLock) {
			frameArrived = true;
			//通知这里可以画.
			frameAvailableLock.notifyAll();
		}
	}


	public void pauseForExecute() {
		synchronized (pauseLock){
			// Has no effect until a decoder exists. Once set, getCurrentPlayTimeUs keeps advancing
			// time by frameDurationUs without decoding.
			if( videoDecoder!=null){
				isDecodePause=pausedForExecute=true;
			}
		}
	}

	/**
	 * 移除所有的辅助层.
	 */
	public void removeAllSubLayer(){
		if(subLayerManager!=null){
			subLayerManager.removeAll();
		}
	}
	/**
	 * 移除一个辅助层.
	 */
	public void removeSubLayer(SubLayer subLayer){
		if(subLayer!=null && subLayerManager!=null){
			subLayerManager.remove(subLayer);
		}
	}

	public void resumeForExecute() {
		synchronized (pauseLock){
			// Also ends any freeze in progress, because isDecodePause is cleared together with the
			// execute pause.
			isDecodePause=pausedForExecute=false;
		}
	}


	public void seekForExecute(long timeUs){
		if(videoDecoder!=null)  {
			videoDecoder.seekTo(timeUs);
		}
	}
	
	/**
	 * 关闭背景模糊层.
	 */
	public void setBackgroundBlurDisable(){
		synchronized (blurLock){
			blurEnabled=false;
		}
	}
	
	public void setBackgroundBlurFactor(float blurFactor) {
		synchronized (blurLock){
			// The first call only enables blur and stores the factor; once the filters exist,
			// later calls also update them.
			if(blurEnabled && blurFilterHorizontal!=null && blurFilterVertical!=null){
				blurFilterHorizontal.setBlurSize(blurFactor);
				blurFilterVertical.setBlurSize(blurFactor);
			}
			blurEnabled=true;
			this.blurFactor=blurFactor;
		}
		
	}
	
	public void setBackgroundBlurRect(float left,float right,float bottom,float top) {
		// Has no effect before onCreate has created the background filter.
		if(backgroundBlurFilter!=null)
		backgroundBlurFilter.setCropRect(left, right, bottom, top);
		
	}
	
	
	/**
	 * 设置主层的渲染方式, 同时更新图层的宽高.
	 */
	public void setImageRenderLast(boolean last){
		imageRenderLast=last;
		if(imageRenderLast){ //肯定要先设置它的宽高
			layerWidth=outputWidth;
			layerHeight=outputHeight;
		}else{
			layerWidth=padWidth;
			layerHeight=padHeight;	
		}
		if(renderProgram!=null){
			renderProgram.setOutputSize(layerWidth,layerHeight,0);
		}
	}
	
	@Override
	public void setScale(float scale){
		if(imageFilter!=null){
			// A scale of 1 gives half the pad size, which matches the centred default from
			// onCreate.
			float w=(padWidth*scale)*0.5f;
			float h=(padHeight*scale)*0.5f;
			imageFilter.setScale(w, h);
		}
	}
	@Override
	public void setScale(float x, float y) {
		if (imageFilter != null) {
			float w = (padWidth * x) * 0.5f;
			float h = (padHeight * y) * 0.5f;
			imageFilter.setScale(w, h);
		}
	}
	public void setScaleType( LayerScaleType scaleType) {
		if (imageFilter != null) {
			float w=0;
			float h=0;
			int dw=layerWidth;
			int dh=layerHeight;
			switch (scaleType) {
			// Stretches the image to cover the pad: with a 720x1280 pad and a 720x405 layer, h =
			// 1280, scale = 1280/405 ≈ 3.16 and w ≈ 2276.
			case SCALETYPE_FULL_CROP:
				if (dw > dh){	
					 h=padHeight;
 					 float scale=(float)padHeight/dh;
 					 w=padWidth*scale;
				}else{
					w=padWidth;
					float scale=(float)padWidth/dw;
					h=padHeight*scale;
				}
				break;
			case SCALETYPE_MATCH_DRAWPAD:
				if(dw>dh){
					w=(padWidth)*0.5f;
					h=(padHeight);
				}else{
					w=padWidth;
					h=padHeight*0.5f;
				}
				break;
			default:
				w=(padWidth)*0.5f;
				h=(padHeight)*0.5f;
				break;
			}
			imageFilter.setScale(w, h);
		}
	}
	
	@Override
	public void setScaledValue(float scaleX, float scaleY) {
		if(imageFilter!=null){
			// The inputs are halved, so the caller passes full sizes in pad pixels.
			imageFilter.setScale(scaleX*0.5f, 0.5f*scaleY);
		}
	}


	/**
	 * control speed
	 */
	public void setSpeedForExecute(float times) {
	   if(timeStretcher!=null){
		   timeStretcher.setSpeed(times);
	   }
	}
	/**
	 * 渲染的时候,透明度.
	 */
	public void setSubImageAlpha(float alpha) {
		if(subLayer!=null){
			// Clamped to the range 0 to 1; the same rule holds for the blue, green and red
			// setters.
			if(alpha>1) alpha=1;
			if(alpha<0) alpha=0;
			subLayer.setAlphaPercent(alpha);
		}
	}

	public void setSubImageBlue(float blue){
		if(subLayer!=null){
			if(blue>1) blue=1;
			if(blue<0) blue=0;
			subLayer.setBluePercent(blue);
		}
	}
	
	public void setSubImageEnable(boolean fade) { //是否开启
		// A call made while a pulse is running is ignored, so it cannot restart the count or the
		// scale.
		if(!subImageEnabled){
			subImageEnabled=true;
			subImageFrameCount=0;
			subImageScaleFactor=1;
			subImageFade=fade;
		}
	}
	
	public void setSubImageGreen(float green){
		if(subLayer!=null){
			if(green>1) green=1;
			if(green<0) green=0;
			subLayer.setGreenPercent(green);
		}
	}
	
	/**
	 * 设置辅助层的位置.从屏幕头部开始的.
	 */
	public void setSubImagePosition(float x, float y) {
		if(subLayer!=null){
			// Converts a top-based y into the bottom-based GL coordinate: with a pad height of
			// 1280, y = 100 becomes 1180.
			subLayer.setPosition(x,padHeight-y); //因为显示是从上到下
		}
	}
	
	public void setSubImageRed(float red){
		if(subLayer!=null){
			if(red>1) red=1;
			if(red<0) red=0;
			subLayer.setRedPercent(red);
		}
	}
	
	public void setSubImageRotate(float rotate) {
		if(subLayer!=null){
			subLayer.getRenderer().setRotation(rotate);
		}
	}
	
	public void setSubImageScale(float scale) {
		if(subLayer!=null){
			// Sets the renderer scale to the full pad size times the factor, not half of it.
			subLayer.getRenderer().setScale(padWidth*scale,padHeight *scale);
		}
	}
	
	public void setSubImageScale(float scaleX, float scaleY) {
		if(subLayer!=null){
			subLayer.getRenderer().setScale(padWidth*scaleX,padHeight *scaleY);
		}
	}
	
	
	public void setSubImageScaledValue(float xNew, float yNew){
		if(subLayer!=null){
			subLayer.setScale(xNew,yNew);
		}
	}
	
	/**
	 * 设置进度的监听.
	 */
	public void setVideoLayerProgressListener(onVideoLayerProgressListener listener){
		progressListener=listener;
	}



	/**
	 * 返回父类的ready状态.
	 */
	@Override
	protected final boolean isReady() {
		// Uses the same instance lock as onFrameAvailable and updateTexture.
		synchronized(this) {
			return ready;
		}
	}
	
	protected final boolean canReadFrame()
	{
		if ( !decodeFinished && !isDecodePause && videoDecoder != null) {
			return videoDecoder.hasNextFrame();
		} else {
			return false;
		}
	}
	protected final long getCurrentPlayTimeUs()
	{
	    // Returns -1 after the end of decoding, or when no frame could be read.
	    if(decodeFinished){
		 return -1;
	    }
	    else
	    {
	        long nowUs=-1;
	        // While paused, no frame is read and each call advances time by one frame duration.
	        // stretchOffsetUs adds the total frozen time to every later timestamp. With a freeze
	        // of [2s,3s] at 25 fps, the freeze ends when the elapsed time reaches 1040000 us, and
	        // that check also disables the range.
	        if(isDecodePause){
	            stretchOffsetUs += frameDurationUs;
	            pausedElapsedUs += frameDurationUs;
	            // The freeze ends once the last decoded time plus the frozen span passes the range
	            // end; a pause set by pauseForExecute lasts until resumeForExecute.
	            isDecodePause = pausedForExecute || isTimeFrozen(lastDecodeUs + pausedElapsedUs);
	            currentTimeUs += frameDurationUs;
	            nowUs=currentTimeUs;
	        }else{
	            if(videoDecoder != null)
	            {
	                // readFrame returns a time in microseconds, or a negative value when no frame
	                // was produced.
	                long  decodePts = this.videoDecoder.readFrame();
	                if (decodePts >= 0) {
	                    lastDecodeUs = videoDecoder.getSampleTimeUs();
	                    
	                    //发送消息, 如果用户需要返回进度情况.
	                    if((handler!=null) && progressListener!=null){
	        				long tLong = lastDecodeUs;
	        				// The 64-bit time is split into two ints for the message arguments; to
	        				// rebuild it, shift the high half back and take the low half unsigned.
	        				int  high =  (int) (tLong >> 32);
	        				int  low  = (int)tLong;
	        				handler.sendMessage(handler.obtainMessage(7804,high,low));
	                    }

	                    // The freeze test uses the source sample time, and pausedElapsedUs
	                    // restarts for the next freeze.
	                    isDecodePause = pausedForExecute || isTimeFrozen(lastDecodeUs);
	                    pausedElapsedUs = 0;
	                    // The time is converted to nanoseconds for the stretcher and back to
	                    // microseconds, then shifted by the accumulated freeze offset.
	                    nowUs = timeStretcher.getStretchedTime(decodePts * 1000) / 1000 + stretchOffsetUs;
	                    currentTimeUs=nowUs;
	                }
	                else {
	                    nowUs=-1;
	                }
	            }
	        }
	       return nowUs;
	    }
	
	}
	
	 protected final void updateTextureIfArrived()
	 {
	     // The flag is read without the lock but cleared under it before latching, so a frame
	     // arriving during updateTexImage sets it again. This must run on the thread that owns the
	     // texture's GL context.
	     if(frameArrived){
	         synchronized (frameAvailableLock) {
	             frameArrived=false;
	         }
	         videoTexture.updateTexImage();
	         videoTexture.getTransformMatrix(textureMatrix);
	     }
	 }
	
}
