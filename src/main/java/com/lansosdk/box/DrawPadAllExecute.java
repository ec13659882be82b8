/*
 * Records a stack of layers into an encoded video file on a dedicated worker thread. startDrawPad
 * starts a thread running run(), which sets up a VideoRenderer encoder and surface, and the caller
 * blocks in waitForStart until run signals success or failure. Each loop pass advances the layer
 * sources, takes a frame timestamp from a frame counter or from the video layers' play time,
 * renders every layer, drains the encoder, and then applies queued add, remove, reorder and filter
 * requests. Other threads never edit the layer list directly; they queue requests under per-queue
 * locks, and processPendingChanges consumes them on the draw thread. releaseDrawPad clears running
 * and waits on the same handshake until the loop has finished encoding and released its resources.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DrawPadAllExecute extends DrawPad implements Runnable
{

	private static final String logTag=LanSoEditorBox.LOG_TAG;
	/**
	 * Volatile because caller threads read it and release methods write it; once it is false, the
	 * loop exits after the current pass.
	 */
	private volatile boolean running=false;

	private  DrawPadUpdateMode updateMode=DrawPadUpdateMode.AUTO_FLUSH;
	/**
	 * The constructor overwrites this default. It is used for encoder setup and for AUTO_FLUSH
	 * timestamps.
	 */
	private  int frameRate=25;
	
	/**
	 * Counts frames in AUTO_FLUSH mode. It is incremented before use, so the first frame is
	 * stamped 1000000/frameRate us, for example 40000 us at 25 fps.
	 */
	private long  frameCounter2=0;
	/**
	 * Timestamp of the current frame in microseconds. It is pushed to the layers, to the progress
	 * callbacks and, converted to nanoseconds, to the encoder.
	 */
	private long  frameTimeUs=0;
	private final String path;
	private boolean started= false;
	private Thread   drawThread;  //当前的线程
	private VideoRenderer renderer;

	private final Object startLock = new Object();          // guards startSignaled
	private volatile boolean startSignaled = false;  
	
	 private int encodeBitrate=0; //若设置为0,则自动计算比特率.
	 
	 /**
	  * Only stores settings; no thread, encoder or GL work happens until startDrawPad.
	  */
	 public DrawPadAllExecute(Context vContext,int padWidth,int padHeight, int frameRate,int encodeBitrate, String path){
		    super(vContext,padWidth,padHeight);
		    new TagHolder(logTag);
		    this.encodeBitrate=encodeBitrate;
		    this.frameRate=frameRate;
		    this.path=path;
	 }
	 
	 /**
	  * True only on the draw thread. Before run sets drawThread it is null, so every add made
	  * before start takes the queued path.
	  */
	 private boolean refreshLayerIndexes(){
		 boolean  directly=false;
			if(Thread.currentThread() == drawThread){  // 是当前线程,则直接添加.
				directly=true;
			}		 
		 return directly;
	 }
	 /**
	  * 主要用在onDrawFrame中要加的layer;
	  */
	 private ArrayList  layersToAdd=new ArrayList<Layer>();
	 /**
	  * 需要移除的layer,主要是用移除layer时, 在onDrawFrame中调用; 
	  */
	 private ArrayList  layersToRemove=new ArrayList<Layer>();	 
	 /**
	  * Set by removeAllLayer under the layersToRemove lock and consumed on the draw thread, where
	  * it takes precedence over individual removals.
	  */
	 private boolean clearPending;

	/**
	 * 等待开始,用了处理 同步启动
	 */
	private void waitForStart() {
		// Callers reset the flag before triggering the draw thread, so each call waits for a new
		// signalStart. The same handshake serves both start-up and shutdown. Interrupts are
		// ignored, and the loop re-checks the flag after every wake-up.
		synchronized (startLock) {
			while (!(startSignaled)) {
				try {
					startLock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	/**
	 * 发出信号, 一般是在线程外部发出
	 */
	private void signalStart() {
		// The flag is set under the lock before notify, so a waiter that has not yet reached
		// wait() still sees it and does not block.
		synchronized (startLock) {
			startSignaled = true;
			startLock.notify();
		}
	}	 
	/**
	 * Guards pendingPositionChange, bringToBackLayer and bringToFrontLayer.
	 */
	private Object positionLock=new Object();
	/**
	 * Runs on the draw thread once per loop pass. The order is fixed: removals, then additions,
	 * then position changes, then filter switches.
	 */
	private void processPendingChanges(){
		synchronized (layersToRemove) {// 先处理移除
			// Clear-all wins: the removal queue is emptied without going through the per-layer
			// loop below.
			if (clearPending) {
				clearLayers();
				layersToRemove.clear();
				clearPending = false;
			}
			
			if(layersToRemove.size()>0){
				// Walks backwards so that remove(i) never shifts an entry that has not yet been
				// visited.
				for(int i=layersToRemove.size()-1;i>=0;i--){
					Layer layer=(Layer)layersToRemove.get(i);
					removeLayerInternal(layer);
					layer.releaseLayer();
					layersToRemove.remove(i);
				}
				layersToRemove.clear();
			}
		}
		
		synchronized(layersToAdd){// 再处理添加
			if(layersToAdd.size()>0){
				// setup runs here, on the thread that owns the renderer's context, and only after
				// that is the layer added to the drawn list.
				for(int i=0;i<layersToAdd.size();i++){
					Layer layer=(Layer)layersToAdd.get(i);
					layer.setup();
					addLayer(layer);
				}
				layersToAdd.clear();
			}
		}
		synchronized(positionLock){//再处理位置
			if(pendingPositionChange!=null){
				moveLayer(pendingPositionChange);
				pendingPositionChange=null;
			}
			// Back is applied before front, so a layer named in both requests ends up on top.
			if(this.bringToBackLayer!=null){
				moveLayerToBottom( bringToBackLayer);
				bringToBackLayer=null;
			}
			
			if(this.bringToFrontLayer!=null){
				moveLayerToTop(bringToFrontLayer);
				bringToFrontLayer=null;
			}
		}
		synchronized(filterLock){  //再处理滤镜;
			// Mode 1 applies filterTarget and mode 2 applies filterList. All four fields are then
			// reset, so each request is applied once.
			if(filterMode>0 && filterLayer!=null){
				if(filterMode == 1){
					filterLayer.switchFilter(filterTarget);
				}else{
					filterLayer.switchFilterList(filterList);
				}
				filterLayer=null;
				filterMode=0;
				filterList=null;
				filterTarget=null;
			}
		}
	}
	
	
	/**
	 * 释放所有的layer
	 */
	private void releaseAllLayers(){
		// Used after the loop ends or fails. Every queued and active layer is released in reverse
		// order, and the lists are left empty.
		if(layersToAdd.size()>0){
			for(int i=layersToAdd.size()-1;i>=0;i--){
				Layer layer=(Layer)layersToAdd.get(i);
				layer.releaseLayer();
				layersToAdd.remove(i);
			}
			layersToAdd.clear();
		}
		if(layersToRemove.size()>0){
			for(int i=layersToRemove.size()-1;i>=0;i--){
				Layer layer=(Layer)layersToRemove.get(i);
				layer.releaseLayer();
				layersToRemove.remove(i);
			}
			layersToRemove.clear();
		}	
		if(layers.size()>0){
			for(int i=layers.size()-1;i>=0;i--){
				Layer layer=(Layer)layers.get(i);
				layer.releaseLayer();
				layers.remove(i);
			}
			layers.clear();
		}
	}
	@Override
	protected final void drawFrame(){
		for (Layer layer : layers) {
			layer.beforeDraw();
			layer.draw();
			layer.afterDraw();
		}
	}
	
	
	private boolean isSyncMode(){
		// True when recording or refreshing is paused; the loop then idles instead of rendering
		// and encoding.
		return recordPaused || refreshPaused;
	}
	/**
	 * 绘制一帧, 并把时间戳送给编码器.
	 */
	private void renderFrame(){
		// Returns early while recording is paused, so no frame and no timestamp reaches the
		// encoder.
		if(recordPaused){
			return;
		}
		for(Layer layer:layers){
			layer.setFrameTime(frameTimeUs);
		}
		notifyThreadProgress(frameTimeUs);
		postProgress(frameTimeUs);
		
		// buildLayer and destoryLayer bracket the per-layer render-to-texture and draw calls.
		LayerShader.buildLayer(0.0f,0.0f,0.0f,0.0f);
		
		// Converts microseconds to nanoseconds for setPresentationTime; for example 40000 us
		// becomes 40000000 ns. renderOutFrame then receives microseconds again.
		long   nowTimeNs=frameTimeUs*1000;
		synchronized(this){  
			if(renderer!=null){
				for (Layer layer : layers) {
					layer.renderToTexture();
					layer.draw();
				}
			}
		}
		LayerShader.destoryLayer();
		if(renderer!=null){
			renderer.setPresentationTime(nowTimeNs);
		}
		renderOutFrame(nowTimeNs/1000);
	}

	
	
    /**
	 * 显示图片
	 * @param bmp 图片
	 * @param filter 滤镜
	 */
	@Override
	public BitmapLayer addBitmapLayer(Bitmap bmp,b.a.a.a.a.x filter){
	    BitmapLayer layer=new BitmapLayer(bmp,this.padWidth, this.padHeight,filter, updateMode);
	    // On the draw thread the layer is set up and drawn from this pass on. On any other thread
	    // it is queued and marked pending, and it becomes active at the next
	    // processPendingChanges. The same pattern is used by every add method below. The returned
	    // layer can be held as a handle at once.
	    if(refreshLayerIndexes()){
			layer.setup();
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}
		return layer;
	}
	@Override
	public CanvasLayer addCanvasLayer(){
		CanvasLayer layer=new CanvasLayer(this.padWidth, this.padHeight,null, updateMode);
		if(refreshLayerIndexes()){
			layer.setup();
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}
		return layer;
	}
	
	@Override
    public DataLayer addDataLayer(int fw,int fh){
    	DataLayer layer=new DataLayer(fw,fh,this.padWidth, this.padHeight,null, updateMode);
    	if(refreshLayerIndexes()){
			layer.setup(); 
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}
    	return layer;
    }

	public GifLayer addGifLayer(String path){
		GifLayer layer=new GifLayer(path,this.padWidth, this.padHeight,null, updateMode);
		if(refreshLayerIndexes()){
			layer.setup();
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}
		return layer;
	}	
	/**
	 * 添加资源id对应的Gif图层.
	 */
	public GifLayer addGifLayer(int resId){
		GifLayer layer=new GifLayer(context,resId,this.padWidth, this.padHeight,null, updateMode);
		if(refreshLayerIndexes()){
			layer.setup();
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}
		return layer;		
	}
	
    public MVLayer addMVLayer(String vJsonFilePath,String vVideoFilePath){
    	MVLayer layer=new MVLayer(vJsonFilePath,vVideoFilePath,true,false,this.padWidth, this.padHeight, updateMode);
    	if(refreshLayerIndexes()){
			layer.setup();
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}
    	return layer;
    }
    
    /**
     * 往容器中添加一个MVLayer.
     * 
     * @param vJsonFilePath    MVLayer的JSON文件的path
     * @param vVideoFilePath   MVLayer的VIDEO文件的path
     * @param isHideEncText    	是否隐藏编码文字
     */
    public MVLayer addMVLayer(String vJsonFilePath,String vVideoFilePath,boolean isHideEncText){
    	MVLayer layer=new MVLayer(vJsonFilePath,vVideoFilePath,true,isHideEncText,this.padWidth, this.padHeight, updateMode);
    	if(refreshLayerIndexes()){
			layer.setup();
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}
    	return layer;
    }    
	/**
	 * 显示视频的图层
	 */
	public VideoLayer addVideoLayer(String srcPath,b.a.a.a.a.x filter){
		
		 VideoLayer layer=null;
		 BoxMediaInfo info=new BoxMediaInfo(srcPath,false);
		 // Returns null when the pad is not running or the media info fails to prepare.
		 if(running && info.prepare()){
			int vCodecWidth,vCodecHeight;
			// For 90 and 270 degree video on API 21 and above, the codec width and height are
			// swapped. Below 21 they are kept, and the layer is rotated instead further down.
			if(info.vRotateAngle==90 || info.vRotateAngle==270){  
			       if(Build.VERSION.SDK_INT>=21){
					   vCodecWidth=info.vCodecHeight;
					   vCodecHeight=info.vCodecWidth;
			       }else{   //小于5.0,宽高不切换.
				       vCodecWidth=info.vCodecWidth;
				       vCodecHeight=info.vCodecHeight;
				   }
			   }else{ //如果是 旋转的 0 或者180度, 宽高还是原来的.
			       vCodecWidth=info.vCodecWidth;
				   vCodecHeight=info.vCodecHeight;
			   }
			   
			     layer=new VideoLayer(context,null,srcPath,vCodecWidth, vCodecHeight,this.padWidth, this.padHeight,filter,updateMode);
			     if(refreshLayerIndexes()){
					  layer.setup();
					  addLayer(layer);
				 }else{
					 synchronized(layersToAdd){
						 	layersToAdd.add(layer);
				      }
				      layer.markPending();
				  }			
			   //5.0以下,针对旋转90度,或者270度的视频单独处理.
			   if((info.vRotateAngle==90 || info.vRotateAngle==270) && Build.VERSION.SDK_INT<21){
					   // Pre-21 compensation maps 90 to 270 and 270 to 90.
					   if(info.vRotateAngle==90){
						   layer.setRotate(270.0f);
					   }else if(info.vRotateAngle==270){
						   layer.setRotate(90.0f);
					   }
			    }
		   }
		   return layer;
	 }
	 
	/**
	 * 显示视频的图层
	 */
	public VideoLayer addVideoLayer(FileParameter fileParam,b.a.a.a.a.x filter){

		// Unlike the path variant, there is no running check, and fileParam.info must be non-null
		// because its rotation is read below.
		VideoLayer layer=new VideoLayer(context,fileParam,this.padWidth, this.padHeight,filter,updateMode);
		if(refreshLayerIndexes()){
		  layer.setup();
		  addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}	
		if((fileParam.info.vRotateAngle==90 || fileParam.info.vRotateAngle==270) && Build.VERSION.SDK_INT<21){
			   if(fileParam.info.vRotateAngle==90){
				   layer.setRotate(270.0f);
			   }else if(fileParam.info.vRotateAngle==270){
				   layer.setRotate(90.0f);
			   }
		}
		return layer;
	}
	/**
	 * 显示YUV数据的图层
	 */
	public YUVLayer addYUVLayer(int vWidth,int vHeight){
	    YUVLayer layer=new YUVLayer(context,vWidth,vHeight,this.padWidth, this.padHeight,null, updateMode);
	    if(refreshLayerIndexes()){
	    	layer.setup();
			addLayer(layer);
		}else{
			synchronized(layersToAdd){
				layersToAdd.add(layer);
			}
			layer.markPending();
		}		
	    return layer;
	}	
	/**
	 * Holds at most one pending move or swap, read and cleared under positionLock.
	 */
	private LayerMove pendingPositionChange=null;
	/**
	 * 更改layer在的位置. 此为异步调用
	 * @param layer
	 * @param toPosition
	 */
	public void changeLayerPosition(Layer layer,int toPosition){
		  synchronized(positionLock){
			  // A second move or swap made before the draw thread consumes the first one is
			  // dropped, not queued.
			  if(pendingPositionChange==null){
			    this.pendingPositionChange=new LayerMove(layer,toPosition);
			  }
		  }
	}
	
	/**
	 * 交换两个图层的位置
	 * @param oneLayer
	 * @param twoLayer
	 */
	public void swapTwoLayerPosition(Layer oneLayer,Layer twoLayer){
		  synchronized(positionLock){
			   if(pendingPositionChange==null){
			     this.pendingPositionChange=new LayerMove(oneLayer,twoLayer);
			   }
		   }
	    } 
	
	// 把某个layer置后;
	private Layer bringToBackLayer=null;
	/**
	 * 放到最后, 即放到底层.
	 * @param layer
	 */
	public void bringToBack(Layer layer){
		  synchronized(positionLock){
			  // Overwrites any unapplied request, so the last call before the next pass wins.
			  this.bringToBackLayer=layer;
		  }
	}
	// 把某个Layer置顶
	private Layer  bringToFrontLayer=null;
	/**
	 * 放到最前, 即放到顶层.
	 * @param layer
	 */
	public void bringToFront(Layer layer){
		  synchronized(positionLock){
			  this.bringToFrontLayer=layer;
		  }
	}
	
	/**
	 * 切换滤镜, 把当前layer的滤镜切换成本滤镜.
	 * @param layer  切换滤镜的layer
	 * @param target  要变成的滤镜
	 */
    private Layer filterLayer=null;  //切换的layer.
    private int filterMode=0; // 1代表切换单个滤镜, 2代表切换多个. 0代表空值;
    private ArrayList filterList=null;  //切换的滤镜列表
    private b.a.a.a.a.x filterTarget=null;
    private Object filterLock=new Object(); 
    
    /**
     * A null layer is ignored. Otherwise this replaces any single or list switch that has not yet
     * been applied.
     */
    public void switchFilterTo(Layer layer, b.a.a.a.a.x target){
    	synchronized(filterLock){
    		if(layer!=null){
    		    this.filterLayer=layer;
    		    filterMode=1;
    		    this.filterTarget=target;
    		    this.filterList=null;
    		}
    	}
   }	
	/**
	 * 和上面的不同, 这个切换某个图层的多个滤镜效果.
	 * @param layer 切换滤镜的layer
	 * @param list   滤镜列表
	 */
    public void switchFilterList(Layer layer,ArrayList list){
    	synchronized(filterLock){
    		if(layer!=null){
    		    this.filterLayer=layer;
    		    this.filterMode=2;
    		    this.filterList=list;
    		    this.filterTarget=null;
    		}
    	}
    }
	  
	@Override
	public void run(){
		
		 // With no output path, started is false and the waiter is released, so startDrawPad
		 // returns false instead of blocking.
		 if(path==null){
			 Log.e(logTag,"path is null! error");
			 started=false;
			 signalStart();
		 }else{
			 
			   try{
				    // Alignment happens before encoder setup, so the encoder and SizeUtil receive
				    // the adjusted size.
				    if(this.checkDrawPadSize){
					   this.padWidth=SizeUtil.alignSize(padWidth);
					   this.padHeight=SizeUtil.alignSize(padHeight);
					}
					// From here on, add calls made on this thread take the direct setup path.
					drawThread = Thread.currentThread();
					
					// The bitrate is derived from the pad area when forced or when the caller
					// passed 0.
					if(this.checkBitRate || encodeBitrate==0){
						  this.encodeBitrate=SizeUtil.adjustBitrate(this.padWidth*this.padHeight,this.encodeBitrate);
					}
					
					renderer = new VideoRenderer();
					renderer.init();
				
				// The encoder gets the frameRate field as it is when the thread starts. It
				// comes from the constructor and setUpdateMode can change it.
				started = renderer.setupEncoder(padWidth, padHeight,this.encodeBitrate, frameRate,
						path);
				if (started) {

					renderer.createSurface();

					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					
					 // The context is made current only when not paused; the loop makes it current
					 // again before rendering if needed.
					 if(isSyncMode() || renderer==null){
					 }else{
						   renderer.makeCurrent();
					 }
			
			
					running = true;
					started = true;

					// Signalled only after running and started are true, so startDrawPad returns
					// true and isRunning agrees.
					signalStart();
					
					SizeUtil.setPadSize(padWidth, padHeight);
					SizeUtil.resetCounters();
					LayerShader.setupShaders();
					while (running) {
						
						// While paused or with no layers, the pass only idles and still applies
						// queued changes below.
						if (!isSyncMode() && layers.size()>0) { // 只有在非暂停状态,才刷新视频.	
							
							 if(this.renderer!=null){
								 if(!this.renderer.isCurrent()){
								      renderer.makeCurrent();
							     }	
							 }
							for(Layer layer:layers){
								if(layer instanceof VideoLayer) {
									  VideoLayer  videoLayer=(VideoLayer)layer;
										// Keeps calling canReadFrame on each video layer until it
										// returns false before any timestamp is computed.
										while(true){
												if(!videoLayer.canReadFrame()){ 
										            break;
										        }
										}
							    }
							}
									
							for(Layer layer:layers){
								if(layer instanceof VideoLayer){
									  VideoLayer  videoLayer=(VideoLayer)layer;
									  long   layerTime=videoLayer.getCurrentPlayTimeUs();
									  // In ALL_VIDEO_READY the timestamp follows the video layer's
									  // play time, and -1 advances it by one 25 fps frame. With
									  // several video layers, the last one in list order decides.
									  if(updateMode==DrawPadUpdateMode.ALL_VIDEO_READY){
										   if(layerTime==-1){
											    frameTimeUs=frameTimeUs+40000; // 40ms, 即25帧/秒的一帧.
										   }else{
											   frameTimeUs=layerTime;
										   }
									  }
								}
								 if(layer instanceof MVLayer){
									   MVLayer mvlayer=(MVLayer)layer;
									   mvlayer.updateFrame();
								}
								
								if(layer instanceof GifLayer){
									  GifLayer gifLayer=(GifLayer)layer;
									   gifLayer.updateGifFrame();
								}
							}
							// Frame n is stamped 1000000*n/frameRate us, for example frame 3 at 25
							// fps gives 120000 us. A frameRate of 0 falls back to 25. The
							// arithmetic is long because frameNo is long.
							if (updateMode==DrawPadUpdateMode.AUTO_FLUSH) {
								 ++frameCounter2;
								 long frameNo=frameCounter2-0;
								 if(this.frameRate!=0){
								     frameTimeUs=(1000000*frameNo/frameRate);
								 }else{
									     frameTimeUs=(1000000*frameNo/25);// 针对0帧的情况.
								 }
								 
							}
							
							for(Layer layer:layers){
								if(layer instanceof VideoLayer){
									VideoLayer  videoLayer=(VideoLayer)layer;
				    			    // Waits for each video layer's next decoded frame and updates
				    			    // its texture before renderFrame draws.
				    			    videoLayer.awaitFrameAvailable();
				    				videoLayer.updateTextureIfArrived();
								}
								 if(layer instanceof CanvasLayer){
									 ((CanvasLayer)layer).refreshCanvas();
								 }
							  }
							renderFrame();
							if (renderer != null) {
								long ret = renderer.drainEncoder(false);
								// -2 reports a write error. The error code -101 is posted and the
								// loop ends, and the normal shutdown below still runs.
								if (ret == -2) { // 写入出错, 停止.
									postErrorCode(-101);
									running = false;
								}
							}

						} else {
							SizeUtil.idleWait(2);
							warnIfIdle();
						}
					
				
						drawAllLayers();
						processPendingChanges();
					}// while running over.
					// Shutdown order: shaders, finish encoding, release layers, release the
					// renderer, post finished, and then wake the thread waiting in releaseDrawPad.
					LayerShader.releaseShaders();
					
					if (renderer != null) {
						renderer.finishEncoding();
					}
					
					releaseAllLayers();

					if (renderer != null) {
				             renderer.release();
				             renderer = null;
			        }
					running=false;
					postFinished();
					signalStart();
					
				  }else{
					  signalStart();
				}
				
			   }catch(Exception e){
				    
				    // Does the same cleanup on failure and posts -101, then signals so that
				    // neither startDrawPad nor releaseDrawPad blocks forever.
				    Log.e(logTag,"DrawPad run is error!!!");
				    LayerShader.releaseShaders();
				    releaseAllLayers();
				    if (renderer != null) {
			             renderer.release();
			             renderer = null;
					}
					running=false;
					started = false;
					postErrorCode(-101);
					signalStart();
				    e.printStackTrace();
			   }
		}	
	}
	@Override
	public boolean startDrawPad(){
		// When already running, no new thread is started and the current started value is
		// returned. The flag is reset before the thread starts so the wait sees only the new
		// signal.
		if(this.running==false){
			   setOutputEnabled(true);
			   startSignaled = false;
			   new Thread(this).start();
			   waitForStart();
		}
		return started;
	}
	@Override
	public void  stopDrawPad(){
		 releaseDrawPad();
	}
		
	@Override
	public boolean startDrawPad(boolean vRefreshPause){
		// true starts the loop idle until refreshPaused is cleared.
		this.refreshPaused=vRefreshPause;
		 return  startDrawPad();
	}

	public boolean isRunning(){
		return this.running;
	}
	@Override
	public void removeLayer(Layer layer) {
		if(layer!=null){
		     layer.markRemoved();
		     synchronized(layersToRemove){
		           layersToRemove.add(layer);
		    }
		}
	}
	@Override
	public void removeAllLayer() {
		  synchronized(layersToRemove){
			     clearPending=true;
		  }
	}
	@Override
	public void release() {
		 // Unlike releaseDrawPad, this does not disable output or reset busy.
		 if(running){
			 startSignaled = false;
			 running=false;    //置可运行标志为假
			 waitForStart();      // wait drawPad thread finished.
		 }
		 running=false;
	}

	@Override
	public void setUpdateMode(DrawPadUpdateMode model,int fps){
		this.updateMode=model;
		this.frameRate=fps;
	}
	@Override
	public void releaseDrawPad() {
		 // Disables output, ends the loop and blocks until run signals after cleanup. When not
		 // running it only resets the flags.
		 if(running){
			   setOutputEnabled(false);
			   startSignaled = false;
			   running=false;       //置可运行标志为假
			   waitForStart();     // wait drawPad thread finished.
		 }
		 busy=false;
		 running=false;
	}
		
}
