/*
 * Runs a video-compositing job on its own thread: the main video file drives a frame loop in which
 * every layer is read, updated, drawn into one pad-sized GL frame and passed to a video encoder,
 * while an audio pad mixes a separate track. Layer, order and filter changes requested from other
 * threads are only queued under locks (pendingAddLayers, pendingRemoveLayers, layerLock,
 * filterLock), and applyPendingChanges applies them on the render thread after each loop pass.
 * startDrawPad starts the thread and blocks in waitForStart until run calls notifyStarted, once
 * setup succeeds or fails; cancel and release clear running and wait for the second notifyStarted
 * at the end of run. After the loop the temporary video is joined with the mixed audio, or with
 * the source's own audio, into outputPath. Sub audio and time ranges must be set before start,
 * because run reads them only during setup.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawPad 多路视频合成, 编辑线程.  
 * 多路复用多路视频编辑线程
 * 
 * 
 * 使用方法:
 * 1. 先new生成一个对象; 例如:  DrawPadVideoRunnable2 drawpad =  new DrawPadVideoRunnable2(..)
 * 2. 添加各种层 
 * 3. 开启线程开始工作 : drawpad.startDrawPad()
 *
 */
public class DrawPadVideoRunnable2 extends DrawPad  implements Runnable {
	private static final String logTag=LanSoEditorBox.TAG;
	private final String outputPath;
	private final String sourcePath;
	/**
	 * Passed unchanged to the main VideoLayer2 that run creates.
	 */
	private b.a.a.a.a.x filter=null;
	/**
	 * Created in run. Its isEnd ends the frame loop, and its frame timestamps become the output
	 * frame times.
	 */
	private VideoLayer2 mainVideoLayer;  //主视频层
	
	/**
	 * A value of 0 makes run replace it with SizeUtil.suggestBitRate for the pad area.
	 */
	private int bitRate=0;
	private FileParameter fileParameter;
	private VideoRenderer encoder;
	/**
	 * Replaces encoder only when setDisableEncode(true) was called before start. In that case
	 * encoder stays null, so no frame is submitted or encoded.
	 */
	private BitmapSink nullEncoder;
    private boolean disableEncode=false;
    /**
     * Returned by startDrawPad after run signals. abortStart sets it false.
     */
    private boolean startSuccess=false;
    /**
     * Probed in initAudio during construction, so the source file is read before start.
     */
    private BoxMediaInfo mediaInfo; //主视频的信息.
    
    private AudioPad audioPad=null;
    /**
     * Encoded video without audio. It is written here instead of outputPath whenever audio must be
     * joined afterwards.
     */
    private String videoTempPath=null;
    /**
     * Output of the audio pad. cancelDrawPad and releaseDrawPad delete both temporary files.
     */
    private String audioTempPath=null;
	/**
	 * Set by any addSubAudio that returns a source. run reads it to decide whether the audio pad
	 * is kept.
	 */
	private boolean hasSubAudio=false;
    private AudioSource mainAudioSource=null;
    /**
     * Start position in the main video; only the third constructor sets it to nonzero. initAudio
     * also uses it to offset the main audio.
     */
    private long startOffsetUs=0;
    /**
     * Used for frame times only when fixedTimestamp is false.
     */
    private float frameRate=25.0f;
    private DrawPadUpdateMode updateMode=DrawPadUpdateMode.ALL_VIDEO_READY;

    /**
     * 创建一个DW对象;
     * @param ctx
     * @param mainfp 主视频的文件参数
     * @param width  合成画面的大小
     * @param height 
     * @param bitRate 视频编码的bps
     * @param filter 主视频层的滤镜
     * @param outpath 输出路径
     */
    public DrawPadVideoRunnable2(Context ctx,FileParameter mainfp,final int width ,final int height,
            final int bitRate,b.a.a.a.a.x filter, final String outpath) {   
    	// Keeping fileParameter lets run build the main layer from it when there is no start
    	// offset.
    	super(ctx,width, height);
    	this.sourcePath=mainfp.path;     //设置主视频的路径.
    	pendingRemoveLayers=new ArrayList<Layer>();
    	pendingAddLayers=new ArrayList<Layer>();
    	this.fileParameter=mainfp;
    	
    	this.filter=filter;
		this.bitRate=bitRate;
		this.outputPath=outpath;
		
		this.startOffsetUs=0;
		// initAudio runs inside the constructor, so the audio pad exists before any sub audio can
		// be added.
		initAudio();
    }
    /**
     * 创建一个DW对象;
     * @param ctx
     * @param mainvideo 主视频的路径
     * @param width  合成画面的大小
     * @param height 
     * @param bitRate 视频编码的bps
     * @param filter 主视频层的滤镜
     * @param outpath 输出路径
     */
    public DrawPadVideoRunnable2(Context ctx,String mainvideo,final int width ,final int height,
            final int bitRate,b.a.a.a.a.x filter, final String outpath) {   
    	super(ctx,width, height);
    	this.sourcePath=mainvideo;     //设置主视频的路径.
    	pendingRemoveLayers=new ArrayList<Layer>();
    	pendingAddLayers=new ArrayList<Layer>();

    	this.filter=filter;
		this.filterList=null;
		
		this.bitRate=bitRate;
		this.outputPath=outpath;
		initAudio();
    }
    /**
     * 创建一个DW对象;
     * @param ctx
     * @param mainvideo 主视频的路径
     * @param startUs 主视频的起始时间
     * @param width  合成画面的大小
     * @param height 
     * @param bitRate 视频编码的bps
     * @param filter 主视频层的滤镜
     * @param outpath 输出路径
     */
    public DrawPadVideoRunnable2(Context ctx,String mainvideo,long startUs,final int width ,final int height,
            final int bitRate, b.a.a.a.a.x filter,final String outpath) {   
    	super(ctx,width, height);
    	this.sourcePath=mainvideo;     //设置主视频的路径.
         
        pendingRemoveLayers=new ArrayList<Layer>();
    	pendingAddLayers=new ArrayList<Layer>();

    	this.filter=filter;
    	this.bitRate=bitRate;
		this.outputPath=outpath;
		
		this.startOffsetUs=startUs;
		
		initAudio();
    }
    
     
	/**
	 * Joins a video-only file with the audio of another file into dstMp4, copying both streams
	 * without re-encoding. Inputs are given audio first, so the map options take audio from input
	 * 0 and video from input 1. Returns the editor's result code.
	 */
	private  static int mergeAudioVideo(String videoFile, String audioFile,String dstMp4) {
	    	List<String> arrayList = new ArrayList<String>();
			arrayList.add("-i");
			arrayList.add(audioFile);
			arrayList.add("-i");
			arrayList.add(videoFile);
			arrayList.add("-map");
			arrayList.add("0:a");
			arrayList.add("-map");
			arrayList.add("1:v");
			arrayList.add("-acodec");
			arrayList.add("copy");
			arrayList.add("-vcodec");
			arrayList.add("copy");
			arrayList.add("-absf");
			arrayList.add("aac_adtstoasc");
			arrayList.add("-y");
			arrayList.add(dstMp4);
			String[] result = new String[arrayList.size()];
			for (int i = 0; i < arrayList.size(); i++) {
				result[i] = arrayList.get(i);
			}
			BoxVideoEditor ve = new BoxVideoEditor();
			return ve.executeVideoEditor(result);
		}
	/**
	 * True only on the render thread, whose GL context the encoder made current. The add methods
	 * then create the layer at once; otherwise they queue it. Before run assigns runThread it is
	 * null, so every add is queued.
	 */
	private boolean refreshLayerIndexes() {
		if(Thread.currentThread() == runThread){  
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 读取主视频信息, 并创建音频处理, 主视频没有音频时用静音代替.
	 */
	private void initAudio() {
		// Output frame times are then taken from the main layer's timestamps in renderFrame.
		fixedTimestamp=true;
		mediaInfo=new BoxMediaInfo(this.sourcePath,false);
		mediaInfo.prepare();
		audioPad=new AudioPad(context);
		// A source without audio gets a silent main track covering the rest of the video. Example:
		// vDuration 10.0 and startOffsetUs 2,000,000 give startS 2.0 and durationS 8.0.
		if(!mediaInfo.isHaveAudio()){
			float startS=startOffsetUs/1000000f;
			float durationS=mediaInfo.vDuration-startS;
			mainAudioSource=audioPad.addMainAudio(durationS);
		}else{
			// aDuration is in seconds and is converted to microseconds, e.g. 5.5 becomes
			// 5,500,000.
			mainAudioSource=audioPad.addMainAudio(sourcePath,startOffsetUs,(long)(mediaInfo.aDuration*1000f*1000f));
		}
	}
	/**
	 * Guards pendingBottomLayer, pendingTopLayer and pendingLayerChange.
	 */
	private Object layerLock=new Object();
	
	private Layer pendingBottomLayer=null;
    private Layer pendingTopLayer=null;
	
   /**
    * 把某层移到最底层位置.
    * @param layer
    */
   public  void bringToBack(Layer layer)
   {
	   synchronized(layerLock){
		   // Only the latest request before the next applyPendingChanges takes effect; earlier
		   // ones are overwritten.
		   pendingBottomLayer = layer;
		}
   }
   /**
    * 把某层移到最顶层位置.
    * @param layer
    */
   public  void bringToFront(Layer layer)
   {
	   synchronized(layerLock){
		   pendingTopLayer = layer;
		}
   }
    private ArrayList<Layer> pendingAddLayers;
    //所有要删除的层
    private ArrayList<Layer> pendingRemoveLayers;
    /**
     * Guarded by the pendingRemoveLayers monitor. applyPendingChanges reads it and clears it.
     */
    private boolean removeAllPending;
    
    @Override
	public void removeAllLayer() {
		synchronized (pendingRemoveLayers) {
			// The actual clearLayers call happens on the render thread after the current pass.
			removeAllPending=true;
		}
	}
	@Override
	public void removeLayer(Layer layer) {
		if(layer !=null){
			// The layer is flagged at once, while its removal and release wait for the render
			// thread.
			layer.markRemoved();
			synchronized (pendingRemoveLayers) {
				pendingRemoveLayers.add(layer);
			}
		}
	}
    /**
     * 1. 所有的要加入,删除,修改层的指令延后到wrokThread里. 
     * 2.并在renderFrame后,执行.
     */
    private Object filterLock=new Object();
    
    /**
     * 0 means no switch pending, 1 means apply filterTo, 2 means apply filterList. A later call
     * overwrites an earlier unapplied one; a null layer is ignored.
     */
    private int filterSwitchMode=0;
    private Layer filterTargetLayer=null;
    private ArrayList<b.a.a.a.a.x> filterList=null;
    private b.a.a.a.a.x filterTo=null;
    public void switchFilterTo(Layer layer, b.a.a.a.a.x newFilter) {
    	synchronized(filterLock){
        	if(layer!=null){
        		filterTargetLayer=layer;
        		filterSwitchMode=1;
        		filterTo=newFilter;
        		filterList=null;
        	}
    	}
	}
	public void switchFilterList(Layer layer, ArrayList<b.a.a.a.a.x> newFilter) {
		synchronized(filterLock){
	    	if(layer!=null){
	    		filterTargetLayer=layer;
	    		filterSwitchMode=2;
	    		filterList=newFilter;
	    		filterTo=null;
	    	}
		}
	}
    private Thread runThread;
	@Override
	public void run() {
		// abortStart posts -101, sets startSuccess false and wakes the startDrawPad caller.
		if(sourcePath==null || outputPath==null){
			Log.e(logTag,"path is null! error");
            abortStart();
			return;
		}
		frameRate=mediaInfo.vFrameRate;
		
		// Zero bit rate or codec size means probing did not yield usable video, so start fails.
		if(mediaInfo.vBitRate ==0 || mediaInfo.vCodecHeight==0 || mediaInfo.vCodecWidth==0){
			Log.e(logTag,"mVideoInfo is error");
			abortStart();
			return;
		}
		try
	    	{
			    if(this.checkDrawPadSize){   	 
		        	this.padWidth=SizeUtil.alignSize(this.padWidth);
		        	this.padHeight=SizeUtil.alignSize(this.padHeight);
				}

		        // Layers added from this thread from now on skip the queue.
		        runThread=Thread.currentThread();
		        // When checkBitRate is set or no bit rate was given, suggestBitRate derives one
		        // from the pad pixel count, e.g. 1280*720 = 921600.
		        if(checkBitRate || this.bitRate==0)
		        this.bitRate=SizeUtil.suggestBitRate(this.padWidth*this.padHeight,this.bitRate);

		        if (disableEncode) {
					nullEncoder = new BitmapSink(); 
					nullEncoder.setSize(padWidth, padHeight);
					nullEncoder.create();
					encoder = null;
				}else
				{
					encoder=new VideoRenderer();    //创建视频编码器.
			        encoder.create();
			        
			        // The mixer is dropped when no sub audio was added before start and the main
			        // audio needs no start offset or time ranges. Sub audio
			        // must therefore be added before startDrawPad to be mixed.
			        boolean mainAudioEdited=mediaInfo.isHaveAudio() && (startOffsetUs>0
			        		|| (timeStretchRanges!=null && !timeStretchRanges.isEmpty())
			        		|| (timeFreezeRanges!=null && !timeFreezeRanges.isEmpty())
			        		|| (timeRepeatRanges!=null && !timeRepeatRanges.isEmpty()));
			        if(!hasSubAudio && !mainAudioEdited){
			        	if(audioPad !=null){
			        		audioPad.release();
			        		audioPad=null;
			        	}
			        }
			       // In this case the encoder writes straight to outputPath and no join step
			       // follows. Otherwise it writes to a temp file. The frame rate is truncated to
			       // int, so 29.97 becomes 29.
			       if(audioPad ==null && !mediaInfo.isHaveAudio()){  //如果主文件是没有音频的. 比如GIF文件,则直接设置成合成后的.
			    	   startSuccess=encoder.open(this.padWidth, this.padHeight, bitRate, (int)(mediaInfo.vFrameRate), outputPath);
			    	 }else{
			    	      videoTempPath=FileHelper.createVideoTempPath(); //产生一个临时文件名
					      startSuccess=encoder.open(this.padWidth, this.padHeight, bitRate, (int)(mediaInfo.vFrameRate),videoTempPath);
			    	 }
			         // The encoder and audio pad are released before the failure is signalled, so
			         // nothing is left open.
			         if(!startSuccess){
				         encoder.release();
				         encoder=null;
				         if(audioPad !=null){
				        	 audioPad.release();
				        	 audioPad=null;
				         }
				         abortStart();
				         return;
			         }
			         // The clear calls below and every layer's initLayer run in this context.
			         encoder.makeCurrent(); 
			         this.nullEncoder=null;
				}


		         GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0f);
		         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		         // For 90/270 rotation, API 21 and above swap the codec size (1920x1080 becomes
		         // 1080x1920). Older levels keep the codec size and rotate the layer after
		         // initLayer instead.
		         if(mediaInfo.vRotateAngle==90f || mediaInfo.vRotateAngle==270f){
		        	 if(Build.VERSION.SDK_INT>=21){
		        		 encodeWidth  = mediaInfo.vCodecHeight;
			        	 encodeHeight = mediaInfo.vCodecWidth;
		        	 }else{
		        		 encodeWidth  = mediaInfo.vCodecWidth;
		        	     encodeHeight = mediaInfo.vCodecHeight;
		        	 }
		         }else{
		        	 encodeWidth=mediaInfo.vCodecWidth;
		        	 encodeHeight=mediaInfo.vCodecHeight;
		         }
		         // A start offset forces the path form. Without an offset, the FileParameter from
		         // the first constructor is preferred, otherwise the path from time 0.
		         if(this.startOffsetUs>0){
		        		 mainVideoLayer=new VideoLayer2(context,this.sourcePath,this.startOffsetUs,
		        				 encodeWidth,encodeHeight,
		        				 padWidth,padHeight,filter,this.updateMode);  
		        	}else{
		        		if(fileParameter!=null){
		        			mainVideoLayer=new VideoLayer2(context,fileParameter,padWidth,padHeight,filter,this.updateMode);
		        		}else{
		        			mainVideoLayer=new VideoLayer2(context,this.sourcePath,0L,
		        				 encodeWidth,encodeHeight,
		        				 padWidth,padHeight,filter,this.updateMode);
		        		}  
		        	}
		         	 
	        	// Each range goes to both the main video layer and the main audio source, so both
	        	// tracks are altered over the same time spans.
	        	if(timeStretchRanges!=null){
					for(TimeRange tr:this.timeStretchRanges){
						mainVideoLayer.addTimeStretchForExecute(tr.timeRate,tr.startUs, tr.endUs);
						if(mainAudioSource!=null){
							mainAudioSource.addTimeStretch(tr.startUs, tr.endUs, tr.timeRate);
						}
					}
				}
			
				if(timeFreezeRanges!=null){
					for(TimeRange tr:this.timeFreezeRanges){
						mainVideoLayer.addTimeFreezeForExecute(tr.startUs, tr.endUs);
						if(mainAudioSource!=null){
							mainAudioSource.addTimeFreeze(tr.startUs, tr.endUs);
						}
					}
				}
				if(timeRepeatRanges!=null){
					for(TimeRange tr:this.timeRepeatRanges){
						mainVideoLayer.addTimeRepeatForExecute(tr.startUs,tr.endUs,tr.loopCnt);
						if(mainAudioSource!=null){
							mainAudioSource.addTimeRepeat(tr.startUs,tr.endUs,tr.loopCnt);
						}
					}
				}
		         
		         mainVideoLayer.initLayer();
		         if(mediaInfo.vRotateAngle==90 || mediaInfo.vRotateAngle==270){
		        	 if(Build.VERSION.SDK_INT<21){
		        		 // 360-90 gives 270 and 360-270 gives 90, rotating opposite to the stored
		        		 // angle.
		        		 mainVideoLayer.setRotate(360-mediaInfo.vRotateAngle);  //-90或者 -270
		        	 }
		         }
		         // Output and prepare are set before the audio pad is started together with the
		         // encoder.
		         if(audioPad !=null){
		        	 audioTempPath=FileHelper.createAudioTempPath(); 
		        	 AudioPadOutput audioOutput=new AudioPadOutput(audioTempPath);
		        	 audioPad.setOutput(audioOutput); 
		        	 audioPad.prepare();
		         }
                 // Added directly since this is the render thread, so the main layer is first in
                 // layers.
                 addLayer(mainVideoLayer);
                
     			 // When starting paused, encoder and audio start are deferred to the first
     			 // unpaused loop pass.
     			 if(!shouldSkipEncode()){
    					   if(encoder !=null){
    						   startEncoderAndAudio();	
    					   }   
     			 }
			  	 running = true;
			  	 startSuccess=true;
			  	 cancelled=false;
			  	 // Wakes startDrawPad, which now returns true.
			  	 notifyStarted();
                 SizeUtil.setDrawPadSize(this.padWidth,this.padHeight);
                 SizeUtil.reset(); 
        		 LayerShader.initShaders();
        		 lastFrameTimeUs=0;
        		 // The loop ends when the main layer reaches its end or running is cleared by
        		 // cancel, release or an encoder error.
        		 while(!mainVideoLayer.isEnd() && this.running){
    				if(shouldSkipEncode()==false){
    				    // Starts the encoder lazily for a pad that began paused.
    				    if(encoder!=null && encoder.isStarted()==false)
    				    {
	                         startEncoderAndAudio();		   
    	    			}
    	    		    
                	    for(Layer layer:layers){
                    		if(layer instanceof VideoLayer2){
                    			final VideoLayer2 videolayer=(VideoLayer2) layer;
                    			// Repeats until this video layer has a frame ready, so all video
                    			// layers are read in step.
                    			while(videolayer.isWaitingFrame()){
                    				// 如果数据还没准备好, 继续请求即可.
                    			}
                    		}
                    	}
                    	
                    	for(Layer layer:layers){
                    		if(layer instanceof VideoLayer2){
                    			final VideoLayer2 videolayer=(VideoLayer2) layer;
                    			long ts=videolayer.readFrameTimeUs();
                    			// A negative ts means no new frame. Only the main layer's
                    			// timestamp gates rendering.
                    			if(ts>=0 && layer==mainVideoLayer){ //只以主层作为标准.
                    				this.fixedTimestampUs=ts;
                    				this.hasVideoTimestamp=true;
                    			}
                    		}
                    		if(layer instanceof MVLayer){
                    			final MVLayer videolayer=(MVLayer) layer;
                    			videolayer.readNextFrame();
                    		} 
                    		if(layer instanceof GifLayer){
                    			final GifLayer videolayer=(GifLayer) layer;
                    			videolayer.readNextFrame();
                    		} 
                    	}
                    	// Without a new main frame nothing is rendered, but encodeFrame is still
                    	// called with the end flag.
                    	if(hasVideoTimestamp){
                    		boolean updateSuccess=false;
                        	 //当主层获得一帧时,才进行同步和渲染
                    		if(mainVideoLayer !=null){
                    			updateSuccess=mainVideoLayer.updateFrame();
                            	//对视频帧进行更新.
                    			mainVideoLayer.applyFrame();  
                    		}
                    		
                    		if(updateSuccess){
                        		for(Layer layer:layers){
                        			// The main layer was already updated and applied above.
                        			if(layer !=mainVideoLayer){ //主层已经更新过了.
                        				if(layer instanceof VideoLayer2){
                                			final VideoLayer2 videolayer=(VideoLayer2) layer;
            	                			videolayer.updateFrame();
            	                			videolayer.applyFrame(); 
                                		}
                        				if(layer instanceof CanvasLayer){
                                			final CanvasLayer videolayer=(CanvasLayer) layer;
            	                			videolayer.refreshCanvas();
                                		}
                        			}
                            	 }
	                    		renderFrame();
	                    		if(encoder !=null){
	                    			// A return of -2 posts error -101 and ends the loop. A
	                    			// positive value is kept as the last frame time for trimming.
	                    			long renderTime=encoder.encodeFrame(mainVideoLayer.isEnd());
	                    			 if(renderTime==-2){
	                    				 this.postErrorCode(-101);
	                                     this.running=false;
	                                 }
	                    			 if(renderTime >0){
	                    				 lastFrameTimeUs=renderTime;
	                    			 }
	                    		}
	                    		// Cleared so the next pass waits for a fresh main-layer frame.
	                    		this.hasVideoTimestamp=false;
                    		}else{
                    			 if(encoder!=null){
                    				 encoder.encodeFrame(mainVideoLayer.isEnd());
                    			 }
                    		} 
                    	}else{
                    		 if(encoder!=null){
                    			 encoder.encodeFrame(mainVideoLayer.isEnd());
                    		 }
                   	    } 
    	    		}
                    // Runs on every pass, including paused ones.
                    drawAllLayers();
            //这里做层的变换处理
            applyPendingChanges();
    	    }//end while
        	
                    LayerShader.releaseShaders();
                    
                    if(encoder !=null){
	                   	 // A positive return replaces lastFrameTimeUs and later becomes the -t
	                   	 // value.
	                   	 long duration=encoder.finish();//设置录制完成,并返回音视频的同步时间.
	                   	 if(duration > 0){
	                   		 lastFrameTimeUs=duration;
	                   	 }
                    }
                    
                    
                    // Layers are released before the encoder, while the GL context they were
                    // created in still exists.
                    releaseLayers();
                    if(encoder !=null){
                    	encoder.release();
                    	encoder=null;
                    }
                    if(nullEncoder !=null){
                    	nullEncoder.release();
                    	nullEncoder=null;
                    }
                    
                   //音频处理和时间同步处理 
                    if(audioPad!=null && mainAudioSource!=null && videoTempPath!=null){
                    	if(!cancelled){
                    		// Called before audioTempPath is read as an input.
                    		audioPad.joinSampleEnd();
                    		
                    		/*
                    		 * 音视频都用copy方式合并; 时长超过1秒时, 用-t按视频时长截取.
                    		 */
                    		String outPath=videoTempPath;
                    		
                    		List<String>  arrayList=new ArrayList<String>();
                    		arrayList.add("-i");
                    		arrayList.add(outPath);
                    		arrayList.add("-i");
                    		arrayList.add(audioTempPath);
                    		// -t trims the output to the video length. Example: 12,345,678 us
                    		// gives "-t 12.345678". 800,000 us is 0.8 s, which is not over 1, so
                    		// no -t is added.
                    		if(lastFrameTimeUs>0){
                    			float timeS=lastFrameTimeUs/1000000f;
                    			if(timeS>1){
                    				arrayList.add("-t");
                    				arrayList.add(String.valueOf(timeS));
                    			}
                    		}
                    		arrayList.add("-vcodec");
                    		arrayList.add("copy");
                    		arrayList.add("-acodec");
                    		arrayList.add("copy");
                    		arrayList.add("-y");
                    		arrayList.add(this.outputPath);
                    		String[]  result=new String[arrayList.size()];
                    		for(int i=0;i<arrayList.size();i++){
                    			result[i]=arrayList.get(i);
                    		}
                    		BoxVideoEditor videoEditor=new BoxVideoEditor();
                    		videoEditor.executeVideoEditor(result);
                    		
                    	}else{ //如果取消了,则直接release.
                    		audioPad.release(); //释放.
                    		audioPad=null;
                    	}
                     }
                    // audioPad is null here if it was dropped at setup or released on cancel. The
                    // source's own audio is then copied beside the temp video.
                    if(audioPad==null && mediaInfo.isHaveAudio()) //主文件有音频, 且没有混音
                    	mergeAudioVideo(this.videoTempPath, sourcePath, outputPath);  //则直接合并音频
                    
                    if(audioPad !=null){
                    	audioPad.release(); 
                    	audioPad=null;
                    }
                    this.running = false; //标志停止.
                    // postFinished fires only on a normal end. The following notifyStarted wakes a
                    // cancel or release blocked in waitForStart.
                    if(!cancelled) //正常停止时回调.
                    postFinished();
                    notifyStarted();
                    cancelled = false;
	    	}catch (Exception e) {
	    		// Frees everything the try may have created and signals failure, so a waiting
	    		// startDrawPad returns false.
	    		Log.e(logTag,"DrawPad run is error!!!");
	        	LayerShader.releaseShaders();
	        	//删除所有层
	        	releaseLayers();
	            if (encoder != null) {
	            	encoder.release();
	            	encoder=null;
	            }
	            if (nullEncoder != null) {
                	nullEncoder.release();
                	nullEncoder=null;
                }
	            if(audioPad !=null){
	            	audioPad.release(); 
	            	audioPad=null;
	            }
                this.running = false; //标志停止.
                e.printStackTrace();
	            
	        	abortStart();
	        }
	}
   
	/**
	 * Releases queued adds, then queued removals, then active layers, each from last to first.
	 * Used at the end of run and on an exception.
	 */
	private void releaseLayers(){
		//如果有正在等待添加进来的层, 则删除.
	    if(pendingAddLayers.size()>0){
	  		for(int i=pendingAddLayers.size()-1; i>=0 ; --i){
	  			pendingAddLayers.get(i).releaseLayer();
	  			pendingAddLayers.remove(i);
	  		}
	  		pendingAddLayers.clear();
	  	}
	  	//如果有正在等待删除的层,则删除.
  		if(pendingRemoveLayers.size()>0){
	  		for(int i=pendingRemoveLayers.size()-1; i>=0 ; --i){
	  			pendingRemoveLayers.get(i).releaseLayer();
	  			pendingRemoveLayers.remove(i);
	  		}
	  		pendingRemoveLayers.clear();
	  	}
	  	
	  	if(layers.size()>0){
	  		for(int i=layers.size()-1; i>=0 ; --i){
	  			layers.get(i).releaseLayer();
	  			layers.remove(i);
	  		}
	  		layers.clear();
	  	}
	}
	
	/**
	 * Runs once per loop pass on the render thread. Order: removals, then additions, then position
	 * moves, then filter switches.
	 */
	private void applyPendingChanges() {
		// 这些方法已经移到Thread线程里了. 所以一个一个的替换
		synchronized (pendingRemoveLayers) {
			// A remove-all discards queued single removals, since clearLayers already takes every
			// layer.
			if (removeAllPending) {
				clearLayers();
				pendingRemoveLayers.clear();
				this.removeAllPending = false;
			}
			// 如果有正在等待删除的层,则删除.
			if (pendingRemoveLayers.size() > 0) {
				for (int i = pendingRemoveLayers.size() - 1; i >= 0; --i) {
					Layer layer = pendingRemoveLayers.get(i);
					// Detached from layers first, then released.
					removeLayerInternal(layer);
					layer.releaseLayer();
					pendingRemoveLayers.remove(i);
				}
				pendingRemoveLayers.clear();
			}

		}
		// 如果有正在等待添加进来的层, 则添加.
		synchronized (pendingAddLayers) {
			if (pendingAddLayers.size() > 0) {
				for (int i = 0; i < pendingAddLayers.size(); ++i) {
					Layer layer = pendingAddLayers.get(i);
					// Layers queued from other threads get their GL resources here, on the thread
					// that owns the context.
					layer.initLayer();
					addLayer(layer);
				}
				pendingAddLayers.clear();
			}
		}

		synchronized (layerLock) {
			// Position change, bottom and top are applied in that order. If the same layer is sent
			// both to back and front, front wins.
			if (pendingLayerChange != null) {
				moveLayer(pendingLayerChange);
				pendingLayerChange = null;
			}
			if (pendingBottomLayer != null) {
				moveLayerToBottom(pendingBottomLayer);
				pendingBottomLayer = null;
			}
			if (pendingTopLayer != null) {
				moveLayerToTop(pendingTopLayer);
				pendingTopLayer = null;
			}
		}

		// 注意: 调用过这里后.就会使得layers的顺序发生改变.

		synchronized (filterLock) {
			// Each request is applied once and then reset to mode 0.
			if (this.filterSwitchMode > 0 && this.filterTargetLayer != null) {
				if (this.filterSwitchMode == 1) {
					this.filterTargetLayer.switchFilter(filterTo);
				} else {
					this.filterTargetLayer.switchFilterList(this.filterList);
				}
				this.filterTargetLayer = null;
				filterSwitchMode = 0;
				this.filterList = null;
				this.filterTo = null;
			}
		}
	}
	
	/**
	 * 启动编码器和音频层同步线程.
	 */
    private void startEncoderAndAudio(){
        // Audio mixing starts together with encoding, so both tracks begin at the same moment.
        encoder.begin();
        if(audioPad!=null)
           audioPad.start();
	}
    
    /**
     * 等待线程启动或结束, 和 notifyStarted对应.
     */
    private final Object waitLock = new Object();
    /**
     * Also reset without the lock in startDrawPad before the thread starts.
     */
    private volatile boolean signaled = false;
    
    private void waitForStart() {
    	// Each wait consumes one notifyStarted, including one sent before the wait began.
    	// Interrupts are ignored and the wait continues.
        synchronized (waitLock) {
            while (! this.signaled) {
                try {
                    waitLock.wait();
                } catch (final InterruptedException e) {
                	/* Ignore */
                }
            }
            this.signaled = false;
        }
    }
    private void notifyStarted() {
        synchronized (waitLock) {
            signaled = true;
            // Wakes one waiter: startDrawPad after setup, or a cancel or release at the end of
            // run.
            waitLock.notify();
        }
    }
    private void abortStart() {
    	startSuccess=false;
    	this.postErrorCode(-101);
    	notifyStarted();
	}
	 
    /**
     * allowFrame decides from the main-layer timestamp whether a frame is kept or dropped.
     */
    private Logger frameTimer = new Logger(logTag);//按时间戳控制帧率.
    
    /**
     * 当本层有视频数据, 所有层都更新数据.再调用这个渲染函数;
     * 当渲染后,需要提交给编码器编码;
     */
    private void renderFrame(){
    	// Returning here also leaves frameCounter4 unchanged, so paused time adds no counted
    	// frames.
    	if(recordPaused){    //录制被暂停 则直接退出.
            return;
        }
    	if(fixedTimestamp){
    		if(frameTimer.allowFrame(this.fixedTimestampUs)==false) //返回true是允许通过. 否则丢弃此帧.
    			return;
    	}


        //更新各层数据.
    	long frameTimeUs;
    	if(fixedTimestamp){
    		frameTimeUs=this.fixedTimestampUs;
    	}else{
    		if(frameRate !=0){
        		// Counter mode example: frameRate 25 and frameCounter4 50 give 2,000,000 us.
        		frameTimeUs=(long) (frameCounter4* 1000000 /frameRate);
        	}else{
        		frameTimeUs=frameCounter4* 1000000 /25L;
        	}
    	}
    	frameCounter4++;
    	
      	for(Layer layer:layers){
      		layer.setFrameTimeUs(frameTimeUs);
      	}
      	this.notifyThreadProgress(frameTimeUs);
      	this.postProgress(frameTimeUs);
      	
      	//渲染.
        LayerShader.buildLayer(0, 0, 0, 0);	//创建输出frambebuffer, 然后各层输出到这里
       
    	// Layers draw into the framebuffer built above only when an encoder exists.
    	synchronized (this) {
        	if(encoder !=null){
        		for(Layer layer:layers){
        			layer.prepareDraw();
        			layer.draw();
        		}
        	}
        }
    	LayerShader.destoryLayer();
        
        if(encoder !=null){
        	// Microseconds to nanoseconds, e.g. 40,000 us becomes 40,000,000 ns.
        	encoder.submitFrame(frameTimeUs*1000);
        }
        renderOutFrame(frameTimeUs);
    }
	
	/**
	 * Either pause stops frame reading and encoding. drawAllLayers and queued changes still run.
	 */
	private boolean shouldSkipEncode() {
		return recordPaused || refreshPaused;
	}
	
	@Override
	protected final void drawFrame() {
		// With encoding disabled renderFrame never reaches prepareDraw, so it is done here
		// instead.
		if(nullEncoder !=null){
			for(Layer layer:layers){
    			layer.prepareDraw();
    		}
		}
		for(Layer layer:layers){
			layer.updateTexture(); 
			layer.draw();
			layer.finishDraw();
		}
	}

    /**
     * 增加视频层
     * @param videoFile
     * @param filter 给下一层的滤镜
     */
    public VideoLayer2 addVideoLayer2(String videoFile,b.a.a.a.a.x filter) {
    	BoxMediaInfo mediaInfo = new BoxMediaInfo(videoFile,false);

		VideoLayer2 newLayer = null;
	    // Returns null unless the pad is running and the file probes successfully. The layer size
	    // follows the same rotation rule as the main layer.
	    if( running && mediaInfo.prepare()){ 
	    	int vLayerWidth,vLayerHeight;
			float vrotate=mediaInfo.vRotateAngle;
			if(vrotate==90 || vrotate==270){
				if(Build.VERSION.SDK_INT>=21){
     	        	vLayerWidth=mediaInfo.vCodecHeight;
         	        vLayerHeight=mediaInfo.vCodecWidth;
     	        }else{
     	        	vLayerWidth=mediaInfo.vCodecWidth;
         	        vLayerHeight=mediaInfo.vCodecHeight;
     	        }
			}else{
				vLayerWidth=mediaInfo.vCodecWidth;
    	        vLayerHeight=mediaInfo.vCodecHeight;
			}
			
	    	newLayer = new VideoLayer2(videoFile,vLayerWidth,vLayerHeight,
	    			padWidth, padHeight,filter,this.updateMode);
	    	// Immediate on the render thread; otherwise queued and marked pending until the next
	    	// applyPendingChanges. Every add method below follows this pattern.
	    	if(refreshLayerIndexes()){
	    		newLayer.initLayer(); 
	    		addLayer(newLayer);
	    	}else{
	    		synchronized(pendingAddLayers){
					 pendingAddLayers.add(newLayer);		
				}
	    		newLayer.markPending();
	    	}
	    	// Below API 21 the layer is rotated by the stored angle itself, 90 or 270.
	    	if(vrotate==90 || vrotate==270){
	    		if(Build.VERSION.SDK_INT<21){
		    		if(vrotate==90){
		    			newLayer.setRotate(90);
		        	}else if(vrotate==270){
		        		newLayer.setRotate(270);
		        	}  
		    	}
    		}
	    	// The clip's audio is mixed only if the audio pad still exists; otherwise addSubAudio
	    	// returns null.
	    	if(mediaInfo.isHaveAudio()){
	    		this.addSubAudio(videoFile);
	    	}
    	}
		return newLayer;
	}
	
	  /**
     * 增加一个图片层
     * @return
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap,b.a.a.a.a.x filter) {
    	// Sized to the pad, with the given bitmap.
    	BitmapLayer newLayer = new BitmapLayer(bitmap,padWidth, padHeight,filter,this.updateMode);
    	if(refreshLayerIndexes()){
    		newLayer.initLayer();
    		addLayer(newLayer);
    	}else{
    		synchronized(pendingAddLayers){
    			pendingAddLayers.add(newLayer);
    		}
    		newLayer.markPending();
    	}
		return newLayer;
	}

    /**
     * 添加一个图层;   自己写一些画布,然后上传到GPU中给编辑器使用
     * × 注意是 在padwidth,padheight中的大小；并非传入的bitmap的大小。
     * @return
     */
    @Override
	public CanvasLayer addCanvasLayer() {
    	// Covers the whole pad. No filter argument is passed.
    	CanvasLayer newLayer = new CanvasLayer( padWidth, padHeight,null,this.updateMode);
    	if(refreshLayerIndexes()){
    		newLayer.initLayer();
    		addLayer(newLayer);
    	}else{
    		synchronized(pendingAddLayers){
    			pendingAddLayers.add(newLayer);
    		}
    		newLayer.markPending();
    	}
		return newLayer;
	}

	/**
	 * 添加一个数据层.
	 * @param frameWidth
	 * @param frameHeight
	 */
	@Override
	public DataLayer addDataLayer(int frameWidth, int frameHeight) {
	
		// The frame size may differ from the pad size; both are passed to the layer.
		DataLayer newLayer = new DataLayer(frameWidth, frameHeight,padWidth, padHeight, null,this.updateMode);
		if(refreshLayerIndexes()){
			 newLayer.initLayer();
			 addLayer(newLayer);
	    }else{
	    	 synchronized(pendingAddLayers){
	    		 pendingAddLayers.add(newLayer);
	        }
	    	newLayer.markPending();
	    }
		 
		return newLayer;
	}

	/**
	 * 添加一个GIF图层; 主要用路径
	 * @param filepath
	 * @return
	 */
	public GifLayer addGifLayer(String filepath) {
		GifLayer newLayer = new GifLayer(filepath,padWidth,padHeight,null,this.updateMode);
		if(refreshLayerIndexes()){
			newLayer.initLayer();
			addLayer(newLayer);
        }else{
        	synchronized(pendingAddLayers){
        		pendingAddLayers.add(newLayer);  
        	}
        	newLayer.markPending();
        }
		return newLayer;
	}
	/**
	 * 添加一个GIF图层; 用资源id
	 * @param resId
	 * @return
	 */
	public GifLayer addGifLayer(int resId) {
		GifLayer newLayer = new GifLayer(this.context,resId,padWidth,padHeight,null,this.updateMode);
		if(refreshLayerIndexes()){
			newLayer.initLayer();
			addLayer(newLayer);
        }else{
        	synchronized(pendingAddLayers){
        		pendingAddLayers.add(newLayer);  
        	}
        	newLayer.markPending();
        }
		return newLayer;
	}

	/**
	 * 添加一个MV图层.
	 * @param srcPath
	 * @param maskPath
	 * @return
	 */
	public MVLayer addMVLayer(String srcPath, String maskPath) {
		// Same as the three-argument form with isAsync false.
		MVLayer newLayer = new MVLayer(srcPath,maskPath,true,false,padWidth,padHeight,this.updateMode);
		if(refreshLayerIndexes()){
			newLayer.initLayer();
			addLayer(newLayer);
        }else{
        	synchronized(pendingAddLayers){
        		pendingAddLayers.add(newLayer);  
        	}
        	newLayer.markPending();
        }
		return newLayer;
	}

	/**
	 * 添加一个MV图层.
	 * @param srcPath
	 * @param maskPath
	 * @param isAsync
	 * @return
	 */
	public MVLayer addMVLayer(String srcPath, String maskPath, boolean isAsync) {
		MVLayer newLayer = new MVLayer(srcPath,maskPath,true,isAsync,padWidth,padHeight,this.updateMode);
		if(refreshLayerIndexes()){
			newLayer.initLayer();
			addLayer(newLayer);
        }else{
        	synchronized(pendingAddLayers){
        		pendingAddLayers.add(newLayer);  
        	}
        	newLayer.markPending();
        }
		return newLayer;
	}

	/**
	 * 添加一个YUV图层.
	 * @param width
	 * @param height
	 * @return
	 */
	public YUVLayer addYUVLayer(int width,int height) {
		// The YUV frame size is given separately from the pad size.
		YUVLayer newLayer = new  YUVLayer(context,width,height,padWidth,padHeight,null,this.updateMode);
		if(refreshLayerIndexes()){
			 newLayer.initLayer();
			 addLayer(newLayer);
           }else{
        	   synchronized(pendingAddLayers){
        		   pendingAddLayers.add(newLayer);
               }
        	   newLayer.markPending();
        }
		return newLayer;
	}

	
	/**
	 * 获取主层
	 */
	public VideoLayer2 getMainVideoLayer() {
		return mainVideoLayer;
	}

/**
 * ■■■■■■■■■■---------------------------------------------------------------
 * <p>
 * audio
 * <p>
 * ■■■■■■■■■■------------------------------------------------------------------
 * 
 */
	/**
	 * 增加一个音频, 和主视频的声音混合后合并到视频中.
	 * @param audioFile
	 */
	public AudioSource addSubAudio(String audioFile) {
		// Returns null when the audio pad is gone, after setIngoreAudio or a failed start. A
		// non-null result keeps the pad through setup.
		if(audioPad !=null) {
			AudioSource as=audioPad.addSubAudio(audioFile);
	    	if(as !=null){
	    		hasSubAudio=true;
	    	}
	    	return as;
		}
		return null;
	}

 
	/**
	 * 增加一个音频, 和主视频的声音混合后合并到视频中.
	 * @param startTimeUs
	 * @param endTimeUs
	 */
	public AudioSource addSubAudio(String audioFile,long startTimeUs,long endTimeUs) {
		if(audioPad !=null) {
			// startTimeUs is passed as the file offset and 0 as the position in the video.
			// Example: startTimeUs 1,000,000 reads the file from 1 s and places it at video time
			// 0.
			AudioSource as=audioPad.addSubAudio(audioFile,startTimeUs,0,endTimeUs);
	    	if(as !=null){
	    		hasSubAudio=true;
	    	}
	    	return as;
		}
		return null;
	}
	
	/**
	 * @param fileoffsetUs 选择文件中的起始偏移US
	 * @param videoStartUs 视频中的起始时间
	 * @param durationUs 在视频中的时长
	 */
	public AudioSource addSubAudio(String audioFile,long fileoffsetUs ,long videoStartUs,long durationUs) {
		if(audioPad !=null) {
			// The end in the video is start plus duration, e.g. 2,000,000 + 3,000,000 = 5,000,000
			// us.
			AudioSource as=audioPad.addSubAudio(audioFile,fileoffsetUs,videoStartUs,videoStartUs+durationUs);
	    	if(as !=null){
	    		hasSubAudio=true;
	    	}
	    	return as;
		}
		return null;
	}
   
	/**
	 * 主音频,用户不需要设置.
	 * @return
	 */
	public AudioSource getMainAudioSource() {
		return this.mainAudioSource;
	}

    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        synchronized (this) {
        }
    }
   
	public void setIngoreAudio(){
		// Has effect only before start. If the source has audio, run still copies that audio
		// through mergeAudioVideo; only mixing is skipped.
		if(audioPad !=null && isRunning()==false){
			audioPad.release();
			audioPad=null;
		}
	}

	public void setDisableEncode(boolean disable){
		// Read once in run, so it must be set before startDrawPad.
		disableEncode=disable;
	}
	
	public void cancelDrawPad(){
		if(running){
			// Clearing running ends the loop. cancelled suppresses postFinished and the audio
			// join, and waitForStart blocks until run signals its end.
			setOutputEnabled(false);
			running = false; //标志停止

			cancelled=true;
			
			waitForStart();
		}
		busy=false;
		running=false;
		
		// Temp files are deleted only after the render thread has stopped.
		FileHelper.deleteFile(audioTempPath);
		FileHelper.deleteFile(videoTempPath);
	}
	@Override
	public void releaseDrawPad() {
		// Same steps as cancelDrawPad.
		if(running){
			setOutputEnabled(false);
			running = false; //标志停止

			cancelled=true;
			
			waitForStart();
		}
		busy=false;
		running=false;
		
		FileHelper.deleteFile(audioTempPath);
		FileHelper.deleteFile(videoTempPath);
	}
	@Override
	public boolean startDrawPad() {
		if (!running) {
			// signaled is reset so that only this run's setup signal releases the wait. If already
			// running, it returns the stored startSuccess without blocking.
			setOutputEnabled(true);
			signaled = false;
			new Thread(this).start(); //启动线程.
			waitForStart();
		}
		
		return startSuccess;
	}

	@Override
	public boolean startDrawPad(boolean isPause) {
		// Starts with refresh paused; the encoder starts on the first unpaused pass.
		this.refreshPaused=isPause;
		return startDrawPad();
	}
	
	@Override
	public void stopDrawPad() {
		releaseDrawPad();
	}
	
	@Override
	public void release()
	{
		// Unlike releaseDrawPad, cancelled stays false, so the audio join and postFinished still
		// run when the loop ends.
		if(running){
			running = false; //标志停止
			waitForStart();
		}
		this.running=false; 
	}
	public boolean isRunning()
	{
		return running;
	}
	 private LayerPositionChange pendingLayerChange;
	
		/**
		 * Only one position change can be pending. Later calls are ignored until it is applied,
		 * unlike bringToBack and bringToFront, which overwrite.
		 */
		public void changeLayerPosition(Layer layer, int newPosition) {
			synchronized(layerLock){
				if(pendingLayerChange == null){
					pendingLayerChange = new LayerPositionChange(layer, newPosition);
				}
			}
		}
		
		public void swapTwoLayerPosition(Layer layer1, Layer layer2) {
			synchronized(layerLock){
				if(pendingLayerChange == null){
					pendingLayerChange = new LayerPositionChange(layer1, layer2);
				}
			}
		}  
		/**
		 * No effect once the audio pad has been dropped or released.
		 */
		public void setAudioProgressListener(onAudioPadThreadProgressListener listener) {
			if(this.audioPad!=null){
				audioPad.setAudioPadThreadProgressListener(listener);
			}
		}

	public void adjustEncodeSpeed(float durationMulit){
	}

	
	/**
	 * Read once during setup in run. Later additions are not applied.
	 */
	private List<TimeRange> timeStretchRanges=new ArrayList<TimeRange>();
	private List<TimeRange> timeFreezeRanges=new ArrayList<TimeRange>();
	private List<TimeRange> timeRepeatRanges=new ArrayList<TimeRange>();
	
	private long lastFrameTimeUs=0;
	
	public void addTimeStretch(float rate,long startUs,long endUs)
	{
		// Ignored unless endUs is positive and after startUs.
		if(endUs>0 && endUs>startUs)
		timeStretchRanges.add(new TimeRange(startUs,endUs,rate));
	}
	public void addTimeStretch(List<TimeRange> list)
	{
		// Replaces the list with the caller's list object itself, and any earlier single additions
		// are dropped.
		this.timeStretchRanges=list;
	}
	public void addTimeFreeze(long starttimeUs,long endTimeUs)
	{
		timeFreezeRanges.add(new TimeRange(starttimeUs,endTimeUs));
	}
	public void addTimeFreeze(List<TimeRange> list)
	{
		this.timeFreezeRanges=list;
	}
	public void addTimeRepeat(long starttimeUs,long endTimeUs,int count)
	{
		timeRepeatRanges.add(new TimeRange(starttimeUs,endTimeUs,count));
	}
	public void addTimeRepeat(List<TimeRange> list)
	{
		this.timeRepeatRanges=list;
	}
	private int encodeWidth;
	private int encodeHeight;
	/**
	 * Counts rendered frames. Only used for timestamps when fixedTimestamp is false.
	 */
	private long frameCounter4=0;
	
	/**
	 * -1 until the main layer delivers its first timestamp.
	 */
	private long fixedTimestampUs=-1;
	/**
	 * 为true时, 用主视频层的时间戳作为每帧的时间;
	 * 否则按帧序和帧率计算时间戳.
	 */
	private boolean fixedTimestamp=true;
	private boolean hasVideoTimestamp=false;
}
