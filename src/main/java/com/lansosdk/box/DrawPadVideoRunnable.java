/*
 * Renders a source video, plus any extra picture, canvas, data, GIF, MV, video or YUV layers,
 * through OpenGL into a video encoder on its own thread, and then joins the encoded video with
 * audio into the output file. startDrawPad starts the thread and blocks on a flag-and-lock
 * handshake until run() finishes setup; cancel and release clear the flag and block until run()
 * exits. Layer additions, removals, reordering and filter switches made from other threads are
 * queued in shared fields, and the render thread applies them after each loop pass. Time stretch,
 * freeze and repeat ranges are read only once, when run() builds the main video layer. When audio
 * is involved, video goes to a temp file first, and command-line style arguments passed to
 * BoxVideoEditor copy both streams into the output path.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance drives one render thread per start; the thread that calls run() becomes the only
 * thread allowed to touch layers directly.
 */
public class DrawPadVideoRunnable extends DrawPad implements  Runnable{
	private static final String TAG = LanSoEditorBox.TAG;
	
	
	/**
	 * Decoded frame size given to the main VideoLayer; run() swaps width and height for 90 or 270
	 * degree sources on API 21 and above.
	 */
	private int codecWidth;
	private int codecHeight;

	/**
	 * Guards pendingLayerMove, layerToBack and layerToFront, which any thread may write and
	 * applyPendingChanges consumes.
	 */
	private Object layerLock = new Object(); // 对Layer位置调整同步用.
	
	/**
	 * Pairs with signalFlag for the waitForStart and signalStart handshake between a calling
	 * thread and the render thread.
	 */
	private final Object signalLock = new Object();
	
	/**
	 * renderFrame draws a frame only when checkTime on this object accepts the current
	 * videoTimeUs.
	 */
	private Logger frameClock = new Logger(TAG);

	private VideoLayer mainVideoLayer;
	private BoxMediaInfo mediaInfo;

	private String tempVideoPath = null;
	private String tempAudioPath = null;
	
	/**
	 * Written outside signalLock by startDrawPad, cancelDrawPad and release before they wait,
	 * hence volatile.
	 */
	private volatile boolean signalFlag = false;
	
	
	/**
	 * Zero makes run() replace it with GlUtil.suggestBitRate for the pad area.
	 */
	private  int bitRate = 0;
	/**
	 * Overwritten in run() with the source frame rate; renderFrame uses it only for its own clock
	 * when useVideoTiming is false.
	 */
	private  float frameRate=25;// 帧率.(25帧)
	private b.a.a.a.a.x filter = null; //如果录制时有滤镜，需要传入这个.
	/**
	 * When above zero, the main VideoLayer is built to start at this point and the main audio
	 * source is read from the same offset.
	 */
	private long startTimeUs=0;//开始时间点,默认从0开始。

	/**
	 * Null while encoding is disabled, after a failed encoder setup, and after teardown;
	 * renderFrame and the loop test it before each use.
	 */
	private VideoRenderer encoder;
	/**
	 * Created only when disableEncode is set; drawFrame then renders every layer to a texture
	 * before drawing.
	 */
	private BitmapSink surfaceEncoder;
	private boolean disableEncode = false; // 不进行编码

	/**
	 * The value startDrawPad returns; it becomes true only after every setup step in run()
	 * succeeds.
	 */
	private boolean startResult = false;
	
	/**
	 * Created by prepareAudio in every constructor; run() releases it at startup unless a sub
	 * audio was added, which changes how the output file is assembled.
	 */
	private AudioPad audioPad = null;
	/**
	 * Read once at the start of run(), so sub audio must be added before startDrawPad to keep the
	 * AudioPad alive.
	 */
	private boolean hasSubAudio = false; //是否有子音频在操作中.
	private AudioSource mainAudioSource=null; //主音频源.
	
	
	/**
	 * Single-slot requests; null means nothing pending, and a later call before the next pass
	 * replaces an earlier one.
	 */
	private Layer layerToBack = null; // 放到底层的图层
	private Layer layerToFront = null; // 放到顶层的图层.
	
	private LayerMove pendingLayerMove = null; // 更换图层位置

	private Object filterLock = new Object(); // 对滤镜的同步记录用.
	/**
	 * 0 means no switch pending, 1 means apply pendingFilter, 2 means apply pendingFilterList; all
	 * four filter fields are guarded by filterLock.
	 */
	private int pendingFilterMode = 0;
	private Layer filterTargetLayer = null; // 切换滤镜的目标图层
	private ArrayList pendingFilterList = null; // 要切换的滤镜列表
	private b.a.a.a.a.x pendingFilter = null; // 要切换的滤镜

	/**
	 * Last positive presentation time reported by the encoder, used to build the -t duration of
	 * the final mux.
	 */
	private long lastTimeUs = 0;
	/**
	 * Set true by the render thread only after setup; clearing it from another thread, or on an
	 * encoder error, ends the render loop.
	 */
	private boolean running = false;
	/**
	 * When true at the end of run(), the final mux and postFinished are skipped.
	 */
	private boolean cancelled = false;

	/**
	 * Set true by prepareAudio, so frame times come from the main video layer rather than from
	 * frameCount.
	 */
	private boolean useVideoTiming = true;
	/**
	 * Holds -1 until the main layer reports its first timestamp; timeUpdated marks that a fresh
	 * value is waiting to be rendered.
	 */
	private long videoTimeUs = -1;
	private boolean timeUpdated = false;

	/**
	 * Passed to every layer this class creates.
	 */
	private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;

	/**
	 * The list overloads below replace these lists with the caller's own list objects instead of
	 * appending.
	 */
	private List stretchRanges=new ArrayList<TimeRange>();
	private List freezeRanges=new ArrayList<TimeRange>();
	private List repeatRanges=new ArrayList<TimeRange>();
	
	/**
	 * Counts frames that passed the timing check; only the frameCount-based clock in renderFrame
	 * reads it.
	 */
	private long frameCount=0;
	
	private final String sourcePath;
	/**
	 * Set only by the FileParameter constructor; when present and startTimeUs is zero, run()
	 * builds the main layer from it.
	 */
	private FileParameter sourceParameter;
	
	 private final String outputPath;

	 /**
	  * Guarded by the pendingRemoveLayers lock; when set, the next pass clears every layer and
	  * drops queued removals.
	  */
	 private boolean clearLayersPending;
	 private ArrayList pendingRemoveLayers;
	 private ArrayList pendingAddLayers;
	 
	/**
	 * The media probe and AudioPad setup in prepareAudio run here, on the constructing thread,
	 * before any render thread exists.
	 */
	public DrawPadVideoRunnable(Context ctx,FileParameter fileP,int width, int height,int videoBitRate,b.a.a.a.a.x filter, String path) {
			super(ctx, width,height);
			sourcePath=fileP.filePath;
			
			
			pendingRemoveLayers = new ArrayList<Layer>();
			pendingAddLayers = new ArrayList<Layer>();
			
			sourceParameter=fileP;
			this.filter = filter;
			this.bitRate=videoBitRate;
			this.outputPath=path;
			this.startTimeUs=0;
			prepareAudio();
	}
		
		
	/**
	 * Same as the path constructor above without FileParameter; startTimeUs keeps its default of
	 * zero, so sourceParameter stays null.
	 */
	public DrawPadVideoRunnable(Context ctx, String mp4Path, int width, int height,
											int videoBitRate, b.a.a.a.a.x filter, String destPath) {
			super(ctx, width,height);
			this.sourcePath = mp4Path;
			
			pendingRemoveLayers = new ArrayList<Layer>();
			pendingAddLayers = new ArrayList<Layer>();
		
			this.filter = filter;
			this.pendingFilterList = null;
			this.bitRate=videoBitRate;
			this.outputPath=destPath;
			prepareAudio();
		}

		/**
		 * timeUs sets where both the main video layer and the main audio source begin.
		 */
		public DrawPadVideoRunnable(Context ctx, String mp4Path,
				long timeUs, int width, int height, int videoBitRate,b.a.a.a.a.x filter,
				String outPath) {
			super(ctx, width,height);
			
			this.sourcePath = mp4Path;
			
			
			pendingRemoveLayers = new ArrayList<Layer>();
			pendingAddLayers = new ArrayList<Layer>();
			
			this.filter = filter;
			this.bitRate=videoBitRate;
			this.outputPath=outPath;
			this.startTimeUs=timeUs;
			
			prepareAudio();
		}
	
	 /**
     * 混合视频和音频文件.
     */
    private  static int mediaMuxer(String videoPath,String audioPath,String outputPath){
		    // Audio input comes first and video second; -map 0:a takes audio from the first input
		    // and -map 1:v video from the second, both copied without re-encoding; aac_adtstoasc
		    // rewrites ADTS AAC for the container and -y overwrites the output. The editor's
		    // result code is returned.
		    List<String> commands = new ArrayList<String>();
			commands.add("-i");
			commands.add(audioPath);
			commands.add("-i");
			commands.add(videoPath);
			commands.add("-map");
			commands.add("0:a");
			commands.add("-map");
			commands.add("1:v");
			commands.add("-acodec");
			commands.add("copy");
			commands.add("-vcodec");
			commands.add("copy");
			commands.add("-absf");
			commands.add("aac_adtstoasc");
			commands.add("-y");
			commands.add(outputPath);

			String[] command = new String[commands.size()];
			for (int i = 0; i < commands.size(); i++) {
				command[i] = (String) commands.get(i);
			}
			// run() calls this with sourcePath as the audio input, so the source file's own audio
			// track is copied beside the rendered video.
			BoxVideoEditor tool = new BoxVideoEditor();
			int result=tool.executeVideoEditor(command);
			return result;
    }
	
	private Thread renderThread;
	
	/**
	 * Tells whether the caller is the render thread; before run() sets renderThread it is null, so
	 * every call returns false and new layers are queued.
	 */
	private boolean refreshLayerIndexes() {
		// 当前是否在DrawPad的渲染线程中, 只有这个线程可以直接修改Layer.
		if (Thread.currentThread() == renderThread) {
			return true;
		} else {
			return false;
		}

	}

	 /**
	  * Probes the source and creates the AudioPad. Without an audio track the main audio source
	  * gets only a length in seconds, for example a 10 s video with startTimeUs 2,000,000 gives 10
	  * - 2.0 = 8.0; with a track it reads the file from startTimeUs for aDuration seconds
	  * converted to microseconds, for example 12.5 s gives 12,500,000.
	  */
	 private void prepareAudio(){
		    useVideoTiming=true;
		    mediaInfo = new BoxMediaInfo(sourcePath, false);
			mediaInfo.prepare();
			
			
			audioPad= new AudioPad(context);
			
			if(!mediaInfo.isHaveAudio()){
				float begin=startTimeUs/1000000.0f;
				float durationS=mediaInfo.vDuration-begin;
				mainAudioSource=audioPad.addMainAudio(durationS);
			}else{
			       mainAudioSource=audioPad.addMainAudio(sourcePath,startTimeUs,(long)(mediaInfo.aDuration*1000*1000));
			}
	   }
	 
	 /**
	  * 同步等待渲染线程发出信号.
	  */
	 private void waitForStart() {
			// Callers clear the flag before the render thread can signal, so only a signal sent
			// after that point ends the wait. The render thread signals once setup ends (success
			// or failure) and again when run() exits.
			synchronized (signalLock) {
				// The loop guards against spurious wakeups, and an interrupt is swallowed so the
				// caller keeps waiting for the real signal.
				while (!signalFlag) {
					try {
						signalLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * 渲染线程发信号
		 */
		private void signalStart() {
			// Sets the flag under the lock before notify, so a waiter that has not reached wait
			// yet still sees it in its loop check.
			synchronized (signalLock) {
				this.signalFlag = true;
				signalLock.notify();
			}
		}
		
		/**
		 * Leaves startResult false, reports error code -101 and wakes the waiting caller so
		 * startDrawPad returns false.
		 */
		private void failRun(){
			this.startResult = false;
			postErrorCode(-101); 
			 signalStart();
		}
		
	/**
	 * Runs on the render thread after each loop pass, in a fixed order: clear all, removals,
	 * additions, reorders, filter switches; each group holds its own lock only while it runs.
	 */
	private void applyPendingChanges() {
		synchronized (this.pendingRemoveLayers) {
			// Clearing drops the queued removals too, since the layers they name are already gone.
			if (this.clearLayersPending) {
				this.clearLayers();
				this.pendingRemoveLayers.clear();
				this.clearLayersPending = false;
			}

			if (this.pendingRemoveLayers.size() > 0) {
				Layer layer;
				// Walks backwards so remove(i) never shifts an entry that is still to be visited.
				for (int i = this.pendingRemoveLayers.size() - 1; i >= 0; i--) {
					layer = ((Layer) this.pendingRemoveLayers.get(i));
					this.removeLayerInternal(layer);

					layer.releaseLayer();
					this.pendingRemoveLayers.remove(i);
				}
				this.pendingRemoveLayers.clear();
			}
		}
		
		synchronized (this.pendingAddLayers) {
			if (this.pendingAddLayers.size() > 0) {
				Layer layer;
				for (int i = 0; i < this.pendingAddLayers.size(); i++) {
					layer = ((Layer) this.pendingAddLayers.get(i));
					// setup runs here on the render thread, where the GL context of the encoder
					// surface is current.
					layer.setup();
					this.addLayer(layer);

				}
				this.pendingAddLayers.clear();
			}
		}
		
		synchronized (this.layerLock) {
			if (this.pendingLayerMove != null) {
				// A general move is applied before back and front, so a bring-to-front request in
				// the same pass has the final say.
				this.moveLayer(this.pendingLayerMove);
				this.pendingLayerMove = null;
			}
			if (this.layerToBack != null) {
				this.moveLayerToBottom(this.layerToBack);
				this.layerToBack = null;
			}
			if (this.layerToFront != null) {
				this.moveLayerToTop(this.layerToFront);
				this.layerToFront = null;
			}
		}
		
		synchronized (this.filterLock) {
			// A switch with a null target is never stored, because both switch methods ignore a
			// null layer.
			if (this.pendingFilterMode > 0 && this.filterTargetLayer != null) {
				if (this.pendingFilterMode == 1) {
					this.filterTargetLayer
							.switchFilter(this.pendingFilter);
				} else {
					this.filterTargetLayer
							.switchFilterList(this.pendingFilterList);
				}
				this.filterTargetLayer = null;
				this.pendingFilterMode = 0;
				this.pendingFilterList = null;
				this.pendingFilter = null;
			}
		}
	}

	/**
	 * Called on the render thread after the loop or on failure; it releases queued additions that
	 * were never set up, queued removals and active layers, each walked backwards while removing.
	 */
	private void releaseLayers() {

		if (this.pendingAddLayers.size() > 0) {
			for (int i = this.pendingAddLayers.size() - 1; i >= 0; i--) {
				((Layer) this.pendingAddLayers.get(i)).releaseLayer();
				this.pendingAddLayers.remove(i);
			}

			this.pendingAddLayers.clear();
		}

		if (this.pendingRemoveLayers.size() > 0) {
			for (int i = this.pendingRemoveLayers.size() - 1; i >= 0; i--) {
				((Layer) this.pendingRemoveLayers.get(i)).releaseLayer();
				this.pendingRemoveLayers.remove(i);
			}
			this.pendingRemoveLayers.clear();
		}

		if (this.layers.size() > 0) {
			for (int i = this.layers.size() - 1; i >= 0; i--) {
				((Layer) this.layers.get(i)).releaseLayer();
				this.layers.remove(i);
			}
			this.layers.clear();
		}
	}


	/**
	 * Starts the encoder and, when still present, the AudioPad together so audio capture begins
	 * with the first encoded frames.
	 */
	private void startEncoderAndAudio(){
		 encoder.start();
		 
		 if(audioPad!=null){
			 audioPad.start();
		 }
	}
	
	// 如果存在Record暂停生成文件,则不渲染Layer
	private boolean shouldSkipFrame() {
		// Either pause flag stops rendering; refreshPaused can be set through
		// startDrawPad(boolean).
		boolean ret = recordPaused || refreshPaused;
		return ret;
	}

	/**
	 * Stamps all layers with one frame time, reports progress, draws into the encoder surface and
	 * submits the frame. With the frameCount clock, frame 50 at 25 fps gives 50 * 1,000,000 / 25 =
	 * 2,000,000 us.
	 */
	private void renderFrame() {

		if (this.recordPaused) {
			return;
		}
		long timeUs = 0;
		long ptsUs = 0;
		if (useVideoTiming) { 
			// A rejected time returns before frameCount is advanced.
			if (frameClock.checkTime(videoTimeUs)) {
				timeUs = videoTimeUs;
			}else {
				return;
			}
		} else { // 设置了不用视频的时间戳
			 // 使用自己的计时器.
			
			 long count=frameCount;
			 // A frame rate of zero falls back to 25 to avoid dividing by zero.
			 if(frameRate!=0){
				timeUs=(long)(( (count) * 1000000)/frameRate);
			 }else{
				timeUs = (long)(( (count) * 1000000)/25);
			 }
		}
		frameCount++;
		 
		Layer layer;
		for (int i = 0; i < this.layers.size(); i++) {
			layer = (Layer) this.layers.get(i);
			layer.setFrameTime(timeUs);
		}
		
		notifyThreadProgress(timeUs); // 通知线程循环播放的时间戳
		postProgress(timeUs);  //如果有监听,通知监听

		// Layer drawing is bracketed by LayerShader.buildLayer and destoryLayer.
		LayerShader.buildLayer(0f, 0f, 0f, 0f);
		 
	    // Drawing here happens only with an encoder; without one, drawFrame does the drawing for
	    // the BitmapSink path.
	    synchronized(this){	   
	    	if(encoder!=null){
				   Layer layers;
				   for (int i = 0; i < this.layers.size(); i++) {
						layers = (Layer) this.layers.get(i);
						layers.renderToTexture();
						layers.draw();
					}		  
	    	}
		}
		
		LayerShader.destoryLayer();

		 // Despite its name, ptsUs holds timeUs scaled to nanoseconds, for example 2,000,000 us
		 // becomes 2,000,000,000 for encodeFrame, and renderOutFrame gets it divided back to
		 // microseconds.
		 ptsUs=timeUs*1000;
		 long timeNs=ptsUs;
		 if(encoder != null){
			  encoder.encodeFrame(timeNs);
		 }
		 renderOutFrame(ptsUs/1000);
	}

	/**
	 * 向DrawPad中增加一个图片图层，该图层位于最上层.
	 * <p>
	 * 
	 * @param bmp 图片bitmap,最终会被渲染到纹理上
	 * <p>
	 * @param filter 可以通过此设置,对该图层进行滤镜设置 <p> @return 返回创建好的图层对象.
	 */
	@Override
	public BitmapLayer addBitmapLayer(Bitmap bmp, b.a.a.a.a.x filter) {
		// Every add method follows this pattern: on the render thread the layer is set up and
		// added at once; otherwise it is queued, marked pending, and set up by applyPendingChanges
		// after the next loop pass. The layer is returned either way.
		BitmapLayer nLayer = new BitmapLayer(bmp, padWidth, padHeight, filter,
				updateMode);
		if (refreshLayerIndexes()) {
			nLayer.setup();
			this.addLayer(nLayer);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(nLayer);
			}
			nLayer.markPending();
		}
		return nLayer;
	}

	/**
	 * 向DrawPad中增加一个用户绘制的图层，该图层位于最上层.</br> 该方法返回一个CanvasLayer <p>
	 * 
	 * 该类给用户提供一个Canvas，可以直接在上面进行绘制. 绘制完成后，通过这个{@link CanvasLayer#refreshCanvas()} </br>
	 * 方法通知内部使用。<p>
	 * 
	 * 
	 * @return CanvasLayer 一共用户使用的图层
	 */
	@Override
	public CanvasLayer addCanvasLayer() {
		// The canvas covers the whole pad and no filter is attached.
		CanvasLayer pl = new CanvasLayer(padWidth, padHeight, null, updateMode);
		if (refreshLayerIndexes()) {
			pl.setup();
			this.addLayer(pl);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(pl);
			}
			pl.markPending();
		}
		return pl;
	}

	/**
	 * 传递数据，也就是图片数据, 比如大数据编码时对rgba格式进行编码出mp4文件等。
	 *  <p>
	 * 
	 * @param surfaceWidth  图片宽度
	 * @param surfaceHeight 图片高度 <p> @return DataLayer 返回数据传输图层，该图层你可以任意的进行设置 <p>
	 */
	@Override
	public DataLayer addDataLayer(int surfaceWidth,int surfaceHeight){
		// The data surface size is independent of the pad size the layer is drawn into.
		DataLayer dl = new DataLayer(surfaceWidth,surfaceHeight,padWidth, padHeight, null, updateMode);
		if (refreshLayerIndexes()) {
			dl.setup();
			this.addLayer(dl);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(dl);
			}
			dl.markPending();
		}
		return dl;
	}
	
	/**
	 * 添加透明的GIF到容器中.
	 * <p>
	 * @param res res目录的id.
	 * @return
	 */
	public GifLayer addGifLayer(int res){
		// The GIF comes from a resource id, hence the context argument.
		GifLayer dl = new GifLayer(this.context, res,padWidth, padHeight, null, updateMode);
		if (refreshLayerIndexes()) {
			dl.setup();
			this.addLayer(dl);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(dl);
			}
			dl.markPending();
		}
		return dl;
	}
	/**
	 * 添加透明的GIF到容器中.
	 * <p>
	 * @param path gif的绝对路径.
	 * @return
	 */
	public GifLayer addGifLayer(String path){
		// Same as the resource version but loads the GIF from a file path, so no context is
		// passed.
		GifLayer dl = new GifLayer(path,padWidth, padHeight, null, updateMode);
		if (refreshLayerIndexes()) {
			dl.setup();
			this.addLayer(dl);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(dl);
			}
			dl.markPending();
		}
		return dl;
	}
	
	/**
	 * 向DrawPad中增加一个MV图层，该图层位于最上层 <p>
	 * 
	 * 
	 * @param mvPath (带Mask的视频)
	 *            该参数是MV视频(正常MV视频是左边为透明层).
	 * @param videoPath
	 *            该参数是可以是人物图片或其它背景，或是空
	 * @return 返回图层对象.
	 */
	public MVLayer addMVLayer(String mvPath, String videoPath) {
		// Builds the MV layer with its mask flag false.
		MVLayer mvLayer=new MVLayer(mvPath, videoPath, true, false, padWidth, padHeight, updateMode);
		if (this.refreshLayerIndexes()) {
			mvLayer.setup();
			this.addLayer(mvLayer);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(mvLayer);
			}
			mvLayer.markPending();
		}
		return mvLayer;
	}

	public MVLayer addMVLayer(String mvPath, String videoPath,
			boolean hasMask) {
		// Same as above, with the mask flag taken from the caller.
		MVLayer mvLayer=new MVLayer(mvPath, videoPath, true, hasMask, padWidth, padHeight, updateMode);
		if (this.refreshLayerIndexes()) {
			mvLayer.setup();
			this.addLayer(mvLayer);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(mvLayer);
			}
			mvLayer.markPending();
		}
		return mvLayer;
	}

	/**
	 * 向DrawPad中增加一个视频图层，该图层位于最上层.
	 * <p>
	 * 
	 * @param mp4Path mp4文件路径.
	 * <p>
	 * @param filter 可以通过此设置,对该图层进行滤镜设置
	 *  <p>
	 * @return 返回创建好的图层对象.如果创建失败则返回null
	 */

	public VideoLayer addVideoLayer(String mp4Path, b.a.a.a.a.x filter) {
		// Returns null unless the pad is running and the probe of mp4Path succeeds; a new video
		// layer can only be added mid-run.
		VideoLayer nLayer = null;
		
		BoxMediaInfo mInfo = new BoxMediaInfo(mp4Path, false);

		if (this.running) {
			if(mInfo.prepare()){
			
				int surfaceW, surfaceH;
				
				// For 90 or 270 degree sources, width and height are swapped on API 21 and above;
				// older levels keep the coded size and rotate the layer below.
				if((mInfo.vRotateAngle==90.0F)||(mInfo.vRotateAngle ==270.0F) ){
					if(Build.VERSION.SDK_INT>=21){
						surfaceW = mInfo.vCodecHeight;
						surfaceH = mInfo.vCodecWidth;
					}else{
						surfaceW = mInfo.vCodecWidth;
						surfaceH = mInfo.vCodecHeight;
					}
				}else{
						surfaceW = mInfo.vCodecWidth;
						surfaceH = mInfo.vCodecHeight;
				}

				nLayer = new VideoLayer(context, null, mp4Path, surfaceW,surfaceH, padWidth,
						padHeight, filter, updateMode);
				if (this.refreshLayerIndexes()) {
					nLayer.setup();
					this.addLayer(nLayer);
				} else {
					synchronized (this.pendingAddLayers) {
						this.pendingAddLayers.add(nLayer);
					}
					nLayer.markPending();
				}
				
				// The rotation is applied to the layer object whether it was added now or queued.
				if((mInfo.vRotateAngle==90.0F)||(mInfo.vRotateAngle ==270.0F) ){
					if(Build.VERSION.SDK_INT<21){
						if(mInfo.vRotateAngle==90.0F){
							nLayer.setRotate(90f);
						}else if(mInfo.vRotateAngle==270.0F){
							nLayer.setRotate(270f);
						}
					}
				}
				
			}else{
				nLayer=null;
			}
		}else{
			 nLayer=null;
		}
		return nLayer;
	}

	/**
	 * 向DrawPad中增加一个传输YUV数据的图层.<br>
	 * 该图层一般用于视频输入(摄像头)或者OPENCV处理后返回的数据，所以图层上不用设置滤镜.<p>
	 * 
	 * 然后类似于各种其它图层一样进行一些设置，比如透明度，位置等。。。
	 * 
	 * @param surfaceWidth
	 * @param surfaceHeight
	 *<p>
	 * @return 返回创建好的图层对象.<p>
	 */

	public YUVLayer addYUVLayer(int surfaceWidth, int surfaceHeight) {
		// Surface size is separate from the pad size; no filter is attached.
		YUVLayer nLayer = new YUVLayer(context, surfaceWidth, surfaceHeight,
				padWidth, padHeight, null, updateMode);
		if (refreshLayerIndexes()) {
			nLayer.setup();
			this.addLayer(nLayer);
		} else {
			synchronized (this.pendingAddLayers) {
				this.pendingAddLayers.add(nLayer);
			}
			nLayer.markPending();
		}
		return nLayer;
	}
	
	/**
	 * 添加子音频文件.<p>
	 * 
	 * @param aPath 该参数是音频文件绝对路径
	 */
	public AudioSource addSubAudio(String aPath){
		// Returns null once the AudioPad is gone; a non-null source marks hasSubAudio so run()
		// keeps the AudioPad.
		AudioSource subSource=null;
		if(audioPad!=null){
			 subSource=audioPad.addSubAudio(aPath);
			 if(subSource!=null){
				 hasSubAudio=true;
			 }
		}
		return subSource;
	}
	
	
	/**
	 * 添加子音频文件,该音频文件存在起始和结束时间, 时间单位:us.<p>
	 * 
	 * @param aPath 音频文件绝对路径
	 * @param startUs 开始时间位置(单位:us)
	 * @param endUs 结束位置(单位:us)
	 */
	public AudioSource addSubAudio(String aPath,long startUs,long endUs){

		AudioSource subSource=null;
		if(audioPad!=null){
			 // Forwards startUs, 0 and the length endUs - startUs; for example 1,000,000 to
			 // 4,000,000 forwards 1,000,000, 0 and 3,000,000.
			 subSource=audioPad.addSubAudio(aPath,startUs,0,endUs-startUs);
			 if(subSource!=null){
				 hasSubAudio=true;
			 }
		}
		return subSource;
	}
	/**
	 * 添加子音频文件,该音频文件从beginUs开始截取durationUs时间长度, 时间单位:us.<p>
	 * 
	 * @param aPath 文件绝对路径
	 * @param startUs 开始时间位置(单位:us)
	 * @param beginUs 从音频文件的第几us开始
	 * @param durationUs 音频文件截取的时间长度
	 */
	public AudioSource addSubAudio(String aPath,long startUs,long beginUs,long durationUs){
		AudioSource subSource=null;
		if(audioPad!=null){
			 // The fourth argument is beginUs + durationUs, for example begin 2,000,000 and
			 // duration 3,000,000 forward 5,000,000.
			 subSource=audioPad.addSubAudio(aPath,startUs,beginUs,beginUs+durationUs);
			 if(subSource!=null){
				 hasSubAudio=true;
			 }
		}
		return subSource;
	}
	
	/**
	 * 为视频增加一个时间冻结范围. <br>
	 * @param startUs
	 * @param endUs
	 */
	public void addTimeFreeze(long startUs,long endUs){
	   // Only ranges present when run() builds the main layer take effect.
	   TimeRange range=new TimeRange(startUs,endUs);
	   freezeRanges.add(range);
	}
	   public void addTimeFreeze(List<TimeRange> rangs){
		  // The caller's list object is kept, not copied; run() skips a null list.
		  this.freezeRanges=rangs;
	 }
	   
	/**
	 * 为视频增加一个时间重复范围. <br>
	 * 
	 * @param startUs 重复的起始位置(单位:us)
	 * @param endUs   重复的结束位置(单位:us)
	 * @param repeatCnt 重复次数
	 */
	public void addTimeRepeat(long startUs,long endUs,int repeatCnt){
		   // repeatCnt is stored as the range's loop count and applied to both the main video and
		   // main audio.
		   TimeRange range=new TimeRange(startUs,endUs,repeatCnt);
		   repeatRanges.add(range);
	}
	   public void addTimeRepeat(List<TimeRange> rangs){
		  // The caller's list object replaces the current list; a null list is skipped by run().
		  this.repeatRanges= rangs;
	 }
	
	/**
	 * 为视频增加一个时间伸缩范围. <br>
	 * <p>
	 * 
	 * @param rate 变速参数.0.5, 1.0,2.0, 4.0等
	 * @param startUs 伸缩范围开始位置
	 * @param endUs 伸缩范围结束位置
	 */
	public void addTimeStretch(float rate, long startUs, long endUs){
		// Ranges with endUs at or below zero, or not after startUs, are dropped without notice.
		if(endUs>0 && endUs>startUs){
			TimeRange range=new TimeRange(startUs,endUs,rate);
			stretchRanges.add(range);
		}
	}
	/**
	 * 通过传入 timeRange列表来设置 变速功能.
	 * @param rangs TimeRange列表
	 */
	public void addTimeStretch(List<TimeRange> rangs){
		   // The caller's list object replaces the current one; later edits to it before start are
		   // seen by run().
		   this.stretchRanges=rangs;
	}
	
	/**
	 * (此函数功能暂不可用)调整编码速度的TimeRate.
	 * <p>
	 * 
	 * @param rate 变速参数.rate可大于0
	 */
	public void adjustEncodeSpeed(float rate){
	}
	
	/**
	 * 把某个Layer放置到最底层.  在下一次渲染时即可看到效果.<br>
	 * 
	 * @param layer
	 */
	public void bringToBack(Layer layer) {
		// Applied at the end of the next loop pass by applyPendingChanges.
		synchronized (this.layerLock) {
			this.layerToBack = layer;
		}
	}
	/**
	 * 把某个Layer放置到最顶层.  在下一次渲染时即可看到效果
	 * 
	 * @param layer
	 */
	public void bringToFront(Layer layer) {
		// Applied after any pending move and after bring-to-back in the same pass.
		synchronized (this.layerLock) {
			this.layerToFront = layer;
		}
	}
	
	/**
	 * While running, clears the flag before stopping the loop, so waitForStart returns only on the
	 * signal run() sends as it exits. Because cancelled is set, run() skips the mux and
	 * postFinished; the temp files are then deleted.
	 */
	public void cancelDrawPad() {
		  if(this.running){
			  signalFlag = false;
			  this.setOutputEnabled(false);
			  this.running = false;
			  this.cancelled = true;
			  waitForStart();
		  }
		  this.busy = false;
		  this.running = false;

		 FileHelper.deleteFile(tempAudioPath);
		 FileHelper.deleteFile(tempVideoPath);
		 
	}	
	
	public void changeLayerPosition(Layer layer, int toIndex){
		synchronized (this.layerLock) {
			// Only the first request is kept until applied; later ones before the next pass are
			// dropped.
			if (this.pendingLayerMove == null) {
				this.pendingLayerMove = new LayerMove(layer, toIndex);
			}
		}
	}
	
	@Override
	protected final void drawFrame() {
		
	// With a BitmapSink, every layer renders to its texture first; each layer then gets
	// beforeDraw, draw and afterDraw in list order.
	if(surfaceEncoder!=null){
		for (Layer layer : (ArrayList<Layer>) this.layers) 
		{
			layer.renderToTexture();
		}
	}
		for (Layer layer : (ArrayList<Layer>) this.layers) 
		{
			layer.beforeDraw();
			layer.draw();
			layer.afterDraw();
		}
	}
	/**
	 * 获取底层的主音频源.
	 * @return
	 */
	public AudioSource getMainAudioSource(){
		return mainAudioSource;
	}
	/**
	 * 获取底层视频图层,通过返回值,可以做一些特效,比如增加水印区域等.
	 * @return 
	 */
	public VideoLayer getMainVideoLayer(){
		return mainVideoLayer;
	}
	
	/**
	 * 当前DrawPad的运行状态.
	 * @return
	 */
	public boolean isRunning(){
		return running;
	}
	
	@Override
	public void release() {
		// Stops the loop without setting cancelled, so run() still muxes and posts finished before
		// signalling; temp files are left in place.
		if (this.running) {
			signalFlag = false;
			this.running = false;
			waitForStart();
		}
		
		
		this.running = false;
	}
	
	@Override
	public void releaseDrawPad() {
		  // Same sequence as cancelDrawPad, including skipping the final mux and deleting the temp
		  // files.
		  if(this.running){
			  signalFlag = false;
			  this.setOutputEnabled(false);
			  this.running = false;
			  this.cancelled = true;
			  waitForStart();
		  }
		  this.busy = false;
		  this.running = false;
		  
		 FileHelper.deleteFile(tempAudioPath);
		 FileHelper.deleteFile(tempVideoPath);
	}
	
	@Override
	public void removeAllLayer() {
		// Only sets the flag; the render thread clears the layers in its next applyPendingChanges.
		synchronized (this.pendingRemoveLayers) 
		{
			this.clearLayersPending = true;
		}
	}
	
	@Override
	public void removeLayer(Layer layer) {
		// The layer is marked at once but released on the render thread after the current pass.
		if (layer != null) {
			layer.markRemoved();
			synchronized (this.pendingRemoveLayers) {
				this.pendingRemoveLayers.add(layer);
			}
		}
	}
	
	@Override
	public void run() {
		

	// Sets up the encoder and layers, signals the waiting caller, loops until the main video is
	// decoded or running is cleared, then tears down and assembles the output file.
	if(this.sourcePath!=null && outputPath!=null ){
		
         frameRate=mediaInfo.vFrameRate;  //录制帧率 和 视频源是一样的.
				
		// A zero bit rate or zero coded size from the probe counts as a failed start.
		if(mediaInfo.vBitRate==0 || mediaInfo.vCodecHeight==0 || mediaInfo.vCodecWidth==0){
			Log.e(TAG,"mVideoInfo is error");
			failRun();
			return;
		}
		try {

			
			// 对齐DrawPad的宽高
			if (checkDrawPadSize) {
				padWidth = GlUtil.alignSize(padWidth);
				padHeight = GlUtil.alignSize(padHeight);
			}

			// From here on, the add methods called on this thread set layers up directly.
			renderThread=Thread.currentThread();

			// Also runs when checkBitRate is set, so a caller's non-zero rate may still be
			// adjusted.
			if(checkBitRate || bitRate==0){
				// 根据分辨率调整码率
				bitRate = GlUtil.suggestBitRate(padWidth * padHeight, bitRate);
			}
			 
			
			if(disableEncode){
				surfaceEncoder = new BitmapSink();
				surfaceEncoder.setSize(padWidth, padHeight);
				surfaceEncoder.init();
				encoder = null;
			}else{
				encoder = new VideoRenderer();
				encoder.init();
				
				// Without sub audio the AudioPad is dropped; the source's own audio, if any, is
				// then copied in by mediaMuxer at the end.
				if(!hasSubAudio && audioPad!=null){
					audioPad.release();
					audioPad=null;
				}
				// Encodes straight to outputPath only when there is no AudioPad and no audio
				// track; otherwise to a temp file for the later mux.
				if(audioPad==null && !mediaInfo.isHaveAudio()){
					startResult=encoder.setupEncoder(padWidth, padHeight, bitRate,(int)mediaInfo.vFrameRate,outputPath);
				}else{
					tempVideoPath=FileHelper.createVideoTempPath();// 由于有音频,先把视频编码到临时文件
					startResult=encoder.setupEncoder(padWidth, padHeight, bitRate,(int)mediaInfo.vFrameRate,tempVideoPath);
				}
				
				
				// Setup failure signals with startResult still false, so startDrawPad returns
				// false; unlike failRun, no error code is posted.
				if(!startResult){
					 encoder.release();
					 encoder=null;
					 if(audioPad!=null){
						 audioPad.release();
						 audioPad=null;
					 }
					 signalStart();
					 return;
				}
				// Makes the encoder surface current so the GL calls and layer setups below draw
				// into it.
				encoder.makeCurrent();
				surfaceEncoder = null;
			}
			
			
			GLES20.glClearColor(0f, 0f, 0f, 0f); 
		
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			
			// 因为从视频中可能有旋转角度,所以根据情况,交换一下宽度和高度值:
			if((mediaInfo.vRotateAngle==90.0F)||(mediaInfo.vRotateAngle ==270.0F)){
				if(Build.VERSION.SDK_INT>=21){
					codecWidth = mediaInfo.vCodecHeight;
					codecHeight = mediaInfo.vCodecWidth;
				}else{
					codecWidth = mediaInfo.vCodecWidth;
					codecHeight = mediaInfo.vCodecHeight;
				}
			}else{
				codecWidth = mediaInfo.vCodecWidth;
				codecHeight = mediaInfo.vCodecHeight;
			}

			// A start offset forces the path-and-offset form; otherwise the FileParameter is
			// preferred when present.
			if(startTimeUs>0){
				mainVideoLayer = new VideoLayer(context, sourcePath,startTimeUs,codecWidth,codecHeight, padWidth, padHeight, filter, updateMode);
			}else{
				if(sourceParameter!=null){
					mainVideoLayer = new VideoLayer(context, sourceParameter,padWidth,padHeight, filter, updateMode);
				}else{
					mainVideoLayer = new VideoLayer(context, sourcePath,0L,codecWidth,codecHeight, padWidth, padHeight, filter, updateMode);
				}
			}
		    
			// Time ranges must be attached before setup. They are read only here, so ranges
			// added after startDrawPad have no effect. Each range is applied to both the main
			// video and the main audio source, which keeps them in step.
			if(stretchRanges!=null){
				Iterator<TimeRange> rangeIterator = stretchRanges.iterator();
				while(rangeIterator.hasNext()){
					TimeRange range = rangeIterator.next();
					mainVideoLayer.addTimeStretchForExecute(range.timeRate,range.startUs,range.endUs);
					if(mainAudioSource!=null){
						mainAudioSource.addTimeStretch(range.startUs,range.endUs, range.timeRate);
					}
				}
			}
			
			if(freezeRanges!=null){
				Iterator<TimeRange> rangeIterator = freezeRanges.iterator();
				while(rangeIterator.hasNext()){
					TimeRange range = (TimeRange)rangeIterator.next();
					mainVideoLayer.addTimeFreezeForExecute(range.startUs,range.endUs);
					if(mainAudioSource!=null){
						mainAudioSource.addTimeFreeze(range.startUs,range.endUs);
					}
				}
			}
			
			if(repeatRanges!=null){
				Iterator<TimeRange> rangeIterator = repeatRanges.iterator();
				while(rangeIterator.hasNext()){
					TimeRange range = (TimeRange)rangeIterator.next();
					mainVideoLayer.addTimeRepeatForExecute(range.startUs,range.endUs, range.loopCnt);
					if(mainAudioSource!=null){
						mainAudioSource.addTimeRepeat(range.startUs,range.endUs, range.loopCnt);
					}
				}
			}

			// Set up only after all ranges are attached. Below API 21 the layer is rotated by 360
			// minus the angle, so 90 becomes 270 and 270 becomes 90.
			mainVideoLayer.setup();
			if((mediaInfo.vRotateAngle==90.0F)||(mediaInfo.vRotateAngle ==270.0F) ){
				if(Build.VERSION.SDK_INT<21){
						mainVideoLayer.setRotate(360f-mediaInfo.vRotateAngle);	
				}
			}
			
			// The AudioPad encodes into its own temp file, joined with the temp video after the
			// loop.
			if(audioPad!=null){
				tempAudioPath=FileHelper.createAudioTempPath();
				AudioFileOutput input= new AudioFileOutput(tempAudioPath);
				audioPad.setEncodeOutput(input);
				audioPad.prepare();
			}
			this.addLayer(mainVideoLayer);
			
			// When paused at start, the encoder stays off until the loop sees the pause lifted.
			if(!shouldSkipFrame()){
				if(encoder!=null){
					startEncoderAndAudio();
				}
			}

			// Only now is the caller released with success.
			this.running = true;
			this.startResult=true;
			this.cancelled=false;
			signalStart();
			
			GlUtil.setViewport(padWidth, padHeight);
			GlUtil.enableBlend(); 
			
			LayerShader.createShader();
     
			// 每次如果视频未播放完，就一直循环编码。
			lastTimeUs=0;
			
			// Ends when the main layer finishes decoding or another thread clears running.
			while(!mainVideoLayer.isDecodeFinished() && this.running ) 
			{
						if (!shouldSkipFrame()) {
							
							if(encoder!=null && !encoder.isStarted()){
								startEncoderAndAudio(); // 编码器未开启时开启编码器.
							}
						
							 // 读取每个VideoLayer中可读的帧
							for (int i = 0; i < layers.size(); i++) {
								final Layer layer_a = (Layer) layers.get(i);
								if (layer_a instanceof VideoLayer) 
								{
									final VideoLayer videoLayer1 = (VideoLayer) layer_a;
									
									// Spins until canReadFrame returns false for this video layer.
									while (videoLayer1.canReadFrame()){
									}
								}
							}

				    	for (int i = 0; i < layers.size(); i++) {
					       final Layer layer3 = (Layer) layers.get(i);
						 if (layer3 instanceof VideoLayer) {
								final VideoLayer videoLayer3 = (VideoLayer) layer3;
								
								long ptsUs=videoLayer3.getCurrentPlayTimeUs();
								// Only the main layer's timestamp drives frame timing; other video
								// layers follow it.
								if(ptsUs>=0 && videoLayer3==mainVideoLayer){ //取底层视频的时间戳.
										videoTimeUs=ptsUs;
										timeUpdated=true;
								}
						}
						
                           if (layer3 instanceof MVLayer) {
							    ((MVLayer) layer3).updateFrame();
						     }
		           	     if(layer3 instanceof GifLayer){
		        	              ((GifLayer)layer3).updateGifFrame();
		                  }
	               	}
				    	
						 // A fresh timestamp means a frame to render; without one, the encoder is
						 // still drained so its output keeps moving.
						 if (timeUpdated) {
								boolean mainDrawed = false;

								if (mainVideoLayer != null) {
									// Other layers are refreshed and the frame rendered only if
									// the main layer's frame actually arrived.
									mainDrawed = mainVideoLayer.awaitFrameAvailable();
									mainVideoLayer.updateTextureIfArrived();
								}
								if (mainDrawed) { 
									for (int i = 0; i < layers.size(); i++) { //确保每个layer都更新自己的texture
										final Layer layer3 = (Layer) layers.get(i);
										if(layer3!=mainVideoLayer){
											 if (layer3 instanceof VideoLayer) { 
												 final VideoLayer videoLayer3 = (VideoLayer) layer3;
												videoLayer3.awaitFrameAvailable();
												videoLayer3.updateTextureIfArrived();
											 }
											if(layer3 instanceof CanvasLayer ){	  
											   CanvasLayer canvasLayer=(CanvasLayer)layer3;
											   canvasLayer.refreshCanvas(); //更新CanvasLayer
										    }
										}
									 }
									 
									 renderFrame();
									 if(encoder!=null){
										    long ptsUs=encoder.drainEncoder(mainVideoLayer.isDecodeFinished());
											// A drain result of -2 is handled as an error: code
											// -101 is posted and the loop stops.
											if(ptsUs==-2){
												   postErrorCode(-101); 
												   this.running=false;
											}
											if(ptsUs>0){
												 lastTimeUs=ptsUs;
											}
									 }
									 
									 timeUpdated=false;
							     }else{
									 	if(encoder!=null){
									 		encoder.drainEncoder(mainVideoLayer.isDecodeFinished());
									 	}
							     }
					    	}else{
								if(encoder!=null){
									encoder.drainEncoder(mainVideoLayer.isDecodeFinished());
								}
							}
				    }
    			  // Changes queued during this pass are applied here, before the next pass starts.
    			  drawAllLayers();
				  applyPendingChanges();	
			 } 
				
		    // The encoder finishes and reports its final time before the layers and then the
		    // encoder itself are released.
		    LayerShader.releaseShader(); 
			if(encoder!=null){
			   long ptsUs=encoder.finish();
			   if(ptsUs>0) lastTimeUs=ptsUs;
			}
			
		    releaseLayers();
			
			if(encoder!=null) {
				encoder.release(); //注意释放顺序.
				encoder=null;
			}
			
			if(surfaceEncoder!=null){
				surfaceEncoder.release();
				surfaceEncoder=null;
			}
		
			
			
			// The AudioPad path joins the temp video and temp audio with stream copy, and only
			// when not cancelled and encoding was on.
			if(audioPad!=null && mainAudioSource!=null && !disableEncode){
				if(!cancelled){
					audioPad.joinSampleEnd();
					List<String> commands = new ArrayList<String>();
					commands.add("-i");
					commands.add(tempVideoPath);
					commands.add("-i");
					commands.add(tempAudioPath);

					// The duration cap is added only above one second, for example lastTimeUs
					// 7,500,000 gives -t 7.5; shorter runs get no cap.
					if(lastTimeUs>0){
						float seconds=lastTimeUs/1000000.0f;
						if(seconds>1){ //如果有效
							commands.add("-t");
							commands.add(String.valueOf(seconds));
						}
					}
					commands.add("-vcodec");
					commands.add("copy");
					commands.add("-acodec");
					commands.add("copy");
					commands.add("-y");
					commands.add(outputPath);

					String[] command = new String[commands.size()];
					for (int i = 0; i < commands.size(); i++) {
						command[i] = (String) commands.get(i);
					}
	

					BoxVideoEditor tool = new BoxVideoEditor();
					tool.executeVideoEditor(command);
				}else{
					audioPad.release();
					audioPad=null;
				}
		  }
		
			
			// With no audio pad left, an audio track in the source and a run not cancelled, the
			// source's audio is copied next to the temp video into outputPath.
			if(audioPad==null && mediaInfo.isHaveAudio() && !cancelled && !disableEncode){
				//如果存在音频,需要混合一下。
				mediaMuxer(tempVideoPath, sourcePath,outputPath);
			}
			// Any AudioPad still held is released whichever path was taken.
			if(audioPad!=null){
				audioPad.release();
				audioPad=null;
			}
				
		  // postFinished comes before signalStart, so a caller blocked in release sees the finish
		  // already posted.
		  this.running = false;
		  if(!cancelled){
				postFinished();
		  }
			
		  signalStart();
		  cancelled=false;
		  
		}catch (Exception e) {
			// Any exception releases shaders, layers, the encoder, the sink and the AudioPad, then
			// failRun posts -101 and wakes the caller.
			Log.e(TAG, "DrawPad run is error!!!");

		    LayerShader.releaseShader();
		    releaseLayers();
			
			if(encoder!=null){
				encoder.release();
				encoder=null;
			}
			if(surfaceEncoder!=null){
				surfaceEncoder.release();
				surfaceEncoder=null;
			}
			if(audioPad!=null){
				audioPad.release();
				audioPad=null;
			}
			
			this.running = false;
			e.printStackTrace();
			failRun();
		}
	}else{
		// A null source or output path fails the start without touching GL.
		Log.e(TAG, "path is null! error");
		failRun();
	}
}
	
	
	/**
	 * Does nothing once the AudioPad has been released or ignored.
	 */
	public void setAudioProgressListener(onAudioPadThreadProgressListener listener){
	   if(audioPad!=null){
		   audioPad.setAudioPadThreadProgressListener(listener);
	   }
	}
	/**
	 * 设置本DrawPad不对图像进行编码.
	 * @param disable
	 */
	public void setDisableEncode(boolean disable){
		// Read once at the start of run(), so it must be set before startDrawPad; with it, frames
		// go to a BitmapSink and no file is muxed.
		this.disableEncode=disable;
	}
	/**
	 * 取消主视频文件的音频混入功能.
	 * 如果正在{@link #startDrawPad()}中,请调用{@link #cancelDrawPad()}方法
	 */
	public void setIngoreAudio(){
		// Only while idle; with the AudioPad gone, run() skips the AudioPad mux, and later
		// addSubAudio calls return null.
		if(audioPad!=null && !isRunning()){
			audioPad.release();
			audioPad=null;
		}
	}
	
	@Override
	public void setUpdateMode(DrawPadUpdateMode updateMode, int frameRate) {
		synchronized(this){
		}
	}
	
	@Override
	public boolean startDrawPad() {
		// The flag is cleared before the thread starts so only this run's signal ends the wait;
		// while already running, the previous result is returned and no thread is started.
		if (!this.running) {
			this.setOutputEnabled(true);
			signalFlag = false;
			Thread thread = new Thread(this);
			thread.start();
			waitForStart();
			
		}
		return this.startResult;
	}
	
	/**
	 * 启动DrawPad后，如果暂停画面刷新，调用这个函数
	 * 
	 * @param pause true</br>暂停会新绘制新的画面，可用于画面需要静止在某一时刻时使用</br>false</br>不暂停会继续绘制新画面。
	 * @return boolean</br>true启动成成功， false启动失败
	 */
	@Override
	public boolean startDrawPad(boolean pause) {
		// The pause flag is set before start, so run() holds off starting the encoder until it is
		// lifted.
		refreshPaused = pause;
		return this.startDrawPad();
	}
	
	@Override
	public void stopDrawPad() {
		// Stops through releaseDrawPad, which marks the run cancelled and deletes the temp files.
		this.releaseDrawPad();
	}
	
	/**
	 * 这个函数用来交换两个图形的位置
	 * 
	 * @param layer
	 * @param toLayer
	 */
	public void swapTwoLayerPosition(Layer layer, Layer toLayer) {
		synchronized (this.layerLock) {
			// Shares the single move slot with changeLayerPosition; an earlier pending move blocks
			// this one.
			if (this.pendingLayerMove == null) {
				this.pendingLayerMove = new LayerMove(layer, toLayer);
			}
		}
	}
	
	/**
	 * 控制在录制过程中,设置滤镜列表到某个Layer上.
	 * 
	 * @param layer
	 * @param filterList
	 */
	public void switchFilterList(Layer layer, ArrayList<b.a.a.a.a.x> filterList) {
		// A null layer is ignored; otherwise any earlier pending switch is replaced and applied on
		// the next pass.
		synchronized (this.filterLock) {
			if (layer != null) {
				this.filterTargetLayer = layer;
				this.pendingFilterMode = 2;
				this.pendingFilterList = filterList;
				this.pendingFilter = null;
			}
		}
	}

	/**
	 * 在录制过程中,控制切换某个Layer的滤镜.
	 * 
	 * @param layer  目标图层对象
	 * @param shader 新的滤镜对象
	 */
	public void switchFilterTo(Layer layer, b.a.a.a.a.x shader) {
		// Mode 1 clears any pending list so only the single filter is applied.
		synchronized (this.filterLock) {
			if (layer != null) {
				this.filterTargetLayer = layer;
				this.pendingFilterMode = 1;
				this.pendingFilter = shader;
				this.pendingFilterList = null;
			}
		}
	}
	

}
