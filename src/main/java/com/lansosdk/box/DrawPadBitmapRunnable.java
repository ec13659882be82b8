/*
 * Renders a stack of layers on a worker thread and sends frames either to a VideoRenderer encoder
 * writing to path or, when encoding is disabled, to a BitmapSink. startDrawPad and releaseDrawPad
 * use the same start/stop handshake as the other pad. Each pass first draws and applies queued
 * changes. Then, when not paused and layers exist, it advances MV, Gif and Canvas layers, renders,
 * and stamps the frame from a counter and fpsOption. It then drains the encoder and reports the
 * time through a TimeStretcher. The loop ends on release or once maxDurationSeconds of output time
 * is reached.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class DrawPadBitmapRunnable extends DrawPad implements Runnable
{
    private Thread   drawThread;  //当前的线程
	private VideoRenderer renderer;
	private BitmapSink    bitmapSink;
	
	private Object    positionLock=new Object(); 
    
	private final Object startLock = new Object();          // guards startSignaled
	private volatile boolean startSignaled = false; 
	
	/**
	 * Passed as the third argument to setupEncoder. It is recomputed from the pad area by
	 * SizeUtil.adjustBitrate when checkBitRate is set or it is 0.
	 */
	private int  frameRate;
	private final int fpsOption;  //输出帧率, 为0时按25计算.
  
    private final int maxDurationSeconds; //最大输出时长. 0代表无限.到结束为止.
  
    /**
     * When true, run uses a BitmapSink and creates no encoder. It must be set before startDrawPad.
     */
    private  boolean encodeDisabled=false;
  
    private  DrawPadUpdateMode updateMode=DrawPadUpdateMode.AUTO_FLUSH;
    private final String path;  //当前的输出视频的path.
    private boolean started=false;
    private boolean running=false;
 
	public DrawPadBitmapRunnable(Context vContext,int padWidth,int padHeight,int maxDurationSeconds,int fpsOption,int frameRate,String path){
	     super(vContext,padWidth,padHeight);
	     this.frameRate=frameRate;
	     this.fpsOption=fpsOption;
	     this.maxDurationSeconds=maxDurationSeconds;
	     this.path=path;
	     this.running=false;
	}
	/**
	 * 设置是否禁用编码.
	 * 
	 * @param disable
	 */
	public void setDisableEncode(boolean disable){
		this.encodeDisabled=disable;
	}

	/**
	 * Callers pass nowTimeUs*1000, so the value is nanoseconds for setPresentationTime, and
	 * renderOutFrame receives microseconds.
	 */
	private void   notifyFrameTime(long timeus){
		if (renderer != null){
			renderer.setPresentationTime(timeus);
		}
		renderOutFrame(timeus/1000);
	}

	 /**
	  * Starts at 0 and is read before being incremented, so the first frame is stamped 0 us.
	  */
	 private  long   frameCounter3=0;  //每次累加1,根据此数值算出时间.
	 /**
	  * Created in run. A negative stretch result means the frame time is not reported.
	  */
	 private TimeStretcher  frameClock=null;
	 
	 /**
	  * True only on the draw thread, which is null until run starts, so earlier adds are always
	  * queued.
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
	 
	 private boolean clearPending=false;
	 
	private void waitForStart() {
		// Callers reset the flag before triggering the signal, so each call waits for a new signal.
		// Interrupts are ignored.
		synchronized (startLock) {
			while (!(startSignaled)) {
				try {
					startLock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	private void signalStart() {
		synchronized (startLock) {
			startSignaled = true;
			startLock.notify();
		}
	}	
	private Object filterLock=new Object(); 
	private int filterMode=0; // 1代表切换单个滤镜, 2代表切换多个. 0代表空值;
	private Layer filterLayer=null;  //切换的layer.
	private ArrayList filterList=null;  //切换的滤镜列表
	private b.a.a.a.a.x filterTarget=null;
	
	private Layer bringToBackLayer=null;
	private Layer  bringToFrontLayer=null;
	/**
	 * 处理添加,移除,切换等图层操作
	 */
	private void processPendingChanges(){
		synchronized (layersToRemove) {// 先处理移除
			if (clearPending) {
				clearLayers();
				layersToRemove.clear();
				clearPending = false;
			}
			
			if(layersToRemove.size()>0){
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
				for(int i=0;i<layersToAdd.size();i++){
					Layer layer=(Layer)layersToAdd.get(i);
					layer.setup();
					addLayer(layer);
				}
				layersToAdd.clear();
			}
		}
		
		synchronized(positionLock){//再处理位置
			if(bringToBackLayer!=null){
				if(layers.contains(bringToBackLayer)){
				    moveLayerToBottom( bringToBackLayer);
				    bringToBackLayer=null;
				}
			}
			if(bringToFrontLayer!=null){
				if(layers.contains(bringToFrontLayer)){
				    moveLayerToTop(bringToFrontLayer);
				  bringToFrontLayer=null;
				}
			}
		}
		synchronized(filterLock){  //再处理滤镜;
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
		
	@Override
	protected final void drawFrame(){
		
		// When a bitmap sink is present, every layer renders to its texture before being drawn.
		if(this.bitmapSink!=null){
			for (Layer layer : layers) {
				layer.renderToTexture();
			 }
		}
		
		for (Layer layer : layers) {
			layer.beforeDraw();
			layer.draw();
			layer.afterDraw();
		}
	}
	
	@Override
	public BitmapLayer addBitmapLayer(Bitmap bmp,b.a.a.a.a.x filter){
	    BitmapLayer layer=new BitmapLayer(bmp,this.padWidth, this.padHeight,filter, updateMode);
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
	public void bringToBack(Layer layer){
		  synchronized(positionLock){
			  this.bringToBackLayer=layer;
		  }
	}
	public void bringToFront(Layer layer){
		  synchronized(positionLock){
			  this.bringToFrontLayer=layer;
		  }
	}
	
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
   public void switchFilterList(Layer layer,ArrayList list){
	    synchronized(filterLock){
	    	if(layer!=null){
		    this.filterLayer=layer;
		    filterMode=2;
		    this.filterList=list;
		    this.filterTarget=null;
	    	}
	     }
	}   
	@Override
	public void run(){
	   try{
		  frameClock=new TimeStretcher();
			
		  if(this.checkDrawPadSize){
			   this.padWidth=SizeUtil.alignSize(padWidth);
			   this.padHeight=SizeUtil.alignSize(padHeight);
		   }
			
			drawThread = Thread.currentThread();
			
			if(this.checkBitRate || frameRate==0){ //如果自动计算比特率, 或者frameRate为0的话.
			   this.frameRate=SizeUtil.adjustBitrate(this.padWidth*this.padHeight,this.frameRate);
			}
			
			boolean   hasSurface=false;
			// The sink path counts as a surface without an encoder. renderer stays null, so no
			// presentation time is set.
			if(this.encodeDisabled){
				 bitmapSink=new BitmapSink();
				 bitmapSink.setSize(padWidth,padHeight);
				 bitmapSink.init();
				 hasSurface=true;
				 renderer=null;
			}else{
				renderer = new VideoRenderer();
				renderer.init();
				// If setup fails, hasSurface stays false and the else branch below wakes the
				// starter with started false.
				hasSurface=renderer.setupEncoder(padWidth, padHeight,frameRate, fpsOption,path);
				if(hasSurface){
					   renderer.createSurface();
					   renderer.makeCurrent();
					   bitmapSink=null;
				}			
			}
			if(hasSurface){
			      // The clock is reset before the first frame, so stretching starts from time
			      // zero.
			      frameClock.reset();
			      
			      started = true;
			      running=true;   
			      signalStart();  // 发出可开始的信号.
			    
			     SizeUtil.setPadSize(padWidth,padHeight);
			 
			     SizeUtil.resetCounters();
			     frameCounter3=0;
			     long nowTimeUs=0;
			     while(running) {
			    	 
			    	   // Changes are applied at the start of every pass, including idle ones, so
			    	   // queued edits take effect while paused.
			    	   drawAllLayers();
					   processPendingChanges();

					   boolean isSyncMode = recordPaused || refreshPaused;
				        if (isSyncMode || layers.size() == 0) {
				          warnIfIdle();
				          SizeUtil.idleWait(2);
				        }else{
				        	for(Layer layer:layers){
				     			if(layer instanceof MVLayer){
					  			   ((MVLayer)layer).updateFrame();
								}
					
								if(layer instanceof GifLayer){
					  			  ((GifLayer)layer).updateGifFrame();
								}
								if(layer instanceof CanvasLayer) {
									 ((CanvasLayer)layer).refreshCanvas();
								}
				       		}
				        	
				        	LayerShader.buildLayer(0.0f,0.0f,0.0f,0.0f);
				   		
				   			synchronized(this){
				   				// Layers are rendered here only when an encoder exists.
				   				if(renderer!=null){
				   					for (Layer layer : layers) {
				   						layer.renderToTexture();
				   						layer.draw();
				   					}
				   				}
				   			}
				   			LayerShader.destoryLayer();
							
				             // Frame n is stamped n*1000000/fpsOption us, for example fpsOption 30
				             // gives 33333 us for frame 1. An fpsOption of 0 falls back to 25,
				             // giving 40000 us.
				             if(fpsOption!=0){
				            	 nowTimeUs=(frameCounter3*1000000/fpsOption);// us,ms,ns转换.
				            	}else{
				                nowTimeUs=(frameCounter3*1000000/25); // 1s=1000000us
					         }
				             ++frameCounter3;	

				             notifyThreadProgress(nowTimeUs);
				        	 postProgress(nowTimeUs);
				        	 for(Layer layer:layers){
				  				   layer.setFrameTime(nowTimeUs);
				        	 }
				        	 if (renderer != null) {
						            // The drain result is not checked here, so write errors do not
						            // stop the loop.
						            renderer.drainEncoder(false);
						      }
				             long timeus=nowTimeUs*1000;
				        	 if (frameClock != null){
					        	 long newTimeus=frameClock.stretch(timeus);
					        	 if(newTimeus>=0){
									    notifyFrameTime(newTimeus);
					        	 }
				        	 }else{
				        		     notifyFrameTime(timeus);
				        	 }
				        	 
				        	 // 0 means no limit. Otherwise the loop stops once nowTimeUs reaches
				        	 // maxDurationSeconds*1000000; for example, 10 stops at 10000000.
				        	 if(maxDurationSeconds>0){
					        	 if(nowTimeUs>=maxDurationSeconds*1000000L){
					        		 running=false;
					        	 }
				        	 }
				        }
				     }
			      	if (renderer != null) {
			     		renderer.finishEncoding();
			        }
			        // Reports the last frame time once more after the encoder has finished.
			        notifyFrameTime(nowTimeUs*1000);
			      	running=false;
			      	// Releases queued and active layers in reverse order before the sink and
			      	// renderer are released.
			      	if(layersToRemove.size()>0){
						for(int i2=layersToRemove.size()-1;i2>=0;i2--){
							Layer layer=(Layer)layersToRemove.get(i2);
							layer.releaseLayer();
							layersToRemove.remove(i2);
						}
						layersToRemove.clear();
					}
			      	
			      	 if(layersToAdd.size()>0){
							for(int i=layersToAdd.size()-1;i>=0;i--){
								Layer layer=(Layer)layersToAdd.get(i);
								layer.releaseLayer();
								layersToAdd.remove(i);
							}
							layersToAdd.clear();
					  }
					  if(layers.size()>0){
							for(int i=layers.size()-1;i>=0;i--){
								Layer layer=(Layer)layers.get(i);
								layer.releaseLayer();
								layers.remove(i);
							}
							layers.clear();
					  }
			    	
			    	if(bitmapSink!=null){
						  bitmapSink.release();
						  bitmapSink=null;
					}

			        if (renderer != null) {
			             renderer.release();
			             renderer = null;
			        }
			       
			       Log.i("lansosdk", "DrawPadBitmapRunnable released");
			       postFinished();
			       signalStart();
			  }else{
				  signalStart();
				  started=false;
			   }
	    }catch(Exception e){
	    	    // Wakes the starter or stopper first so it cannot block forever, with running reset.
	    	    running=false;
	    	    signalStart();
	    	    e.printStackTrace();
	    	    postErrorCode(-101);
			    Log.e("lansosdk","DrawPad run is error!!!");
			    // Cleanup has its own try, so a failure while releasing does not escape run.
			    try{
			    	for(int i=layers.size()-1;i>=0;i--){
			    		((Layer)layers.get(i)).releaseLayer();
			    	}
			    	layers.clear();
			    	synchronized(layersToAdd){
			    		for(int i=layersToAdd.size()-1;i>=0;i--){
			    			((Layer)layersToAdd.get(i)).releaseLayer();
			    		}
			    		layersToAdd.clear();
			    	}
			    	if(bitmapSink!=null){
			    		bitmapSink.release();
			    		bitmapSink=null;
			    	}
			    	if(renderer!=null){
			    		renderer.release();
			    		renderer=null;
			    	}
			    }catch(Exception e2){
			    	e2.printStackTrace();
			    }
	      }		
	   } 
	@Override
	public void setUpdateMode(DrawPadUpdateMode model,int fps){
	
	}
	
	@Override
	public boolean startDrawPad(){
		if(this.running==false){
			   setOutputEnabled(true);
			   startSignaled=false;
		       new Thread(this).start();
		       waitForStart();
		}
		return started;
	}
	@Override
	public boolean startDrawPad(boolean vRefreshPause){
		this.refreshPaused=vRefreshPause;
		return  startDrawPad();
	}
	@Override
	public void  stopDrawPad(){
		releaseDrawPad();
	}

	public boolean isRunning(){
		return this.running;
	}
	@Override
	public void removeLayer(Layer layer){
		synchronized(layersToRemove){
			layersToRemove.add(layer);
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
		releaseDrawPad();
	}
	@Override
	public void releaseDrawPad() {
		// Disables output, ends the loop and blocks until run signals after releasing everything.
		// When not running it only clears the flag.
		if(running){
			   setOutputEnabled(false);
			   startSignaled=false;
			   running=false;  //置可运行标志为假
			   waitForStart();     // wait drawPad thread finished.
		 }
		 running=false;
	}
		
}
