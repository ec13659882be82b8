/*
 * Records microphone audio to a temporary .pcm file or, through BoxEncoder, to a temporary m4a
 * file, using a capture thread and an encode thread that work on this object's fields. start sets
 * up the output path, encoder and threads once per session, sets recording, starts the threads and
 * waits for the first sample. stop clears recording, joins the threads, releases the encoder and
 * returns the path of the file written.
 */
package com.lansosdk.box;

import android.media.AudioRecord;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capture sound from the microphone or other audio inputs.
 *  Record it as PCM data or as an m4a file.
 *  
 */
public class MicRecorder {
	String pcmPath;
	private String m4aPath;
	AudioRecord audioRecord;

	protected boolean paused = false;
	protected volatile long firstSampleTime = 0;
	protected volatile long lastTimestamp;

	FileOutputStream fileStream = null;
    BufferedOutputStream bufferedStream = null;
	private Semaphore startLock = new Semaphore(1);

	/**
	 * Marks an active session: start returns at once while it is set, and stop and release act
	 * only when it is set.
	 */
	volatile AtomicBoolean recording = new AtomicBoolean(false);
	
	LinkedBlockingQueue dataQueue = new LinkedBlockingQueue();
	
	private RecordCaptureThread  captureThread;
	
    BoxEncoder encoder=null;
    private RecordEncodeThread encodeThread = null;

    /**
     * Set in start and cleared in stop. While set, start calls skip creating the encoder and threads.
     */
    private boolean started=false;

	final boolean pcmMode;

	
	/**
	 * 构造函数;
	 * 由参数决定,是否录制为PCM裸数据<br>
	 * 
	 * @param ispcm  pcm mode....
	 */
	public MicRecorder(boolean ispcm) {
		this.pcmMode=ispcm;
	}

	static void openPcmFile(MicRecorder recorder, File file) {
		try {
			recorder.fileStream = new FileOutputStream(file);
			recorder.bufferedStream = new BufferedOutputStream(recorder.fileStream);
			recorder.fileStream = null;
		} catch (IOException e) {
			Log.e("lansosdk", "video encoder cannot open write file: " + e.toString());
		}
	}

	static void writePcmFile(MicRecorder recorder, byte[] data) {
		if (recorder.bufferedStream != null) {
			try {
				recorder.bufferedStream.write(data);
			} catch (IOException e) {
				Log.e("lansosdk", e.toString());
			}
		} else {
			Log.e("lansosdk", "videoencoder write file error bos is null");
		}
	}

	static void processPcm(MicRecorder recorder, byte[] src, byte[] dst, int length) {
		LayerShader.gxo7(src, dst, length);
	}

	static void closePcmFile(MicRecorder recorder) {
		try {
			if (recorder.bufferedStream != null) {
				recorder.bufferedStream.close();
			}
			if (recorder.fileStream != null) {
				recorder.fileStream.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isRecording() {
		return recording.get();
	}
	
	public void pause() {
		Log.i("lansosdk","MICLine!!!pause!!!!.");
		paused = true;
	}
	
	public void release() {
		if (recording.get()) {
			stop();
		}
	}

	public void resume() {
		paused = false;
	}

	
	public void start() {
		
		if (recording.get()) 
			return;
		if(this.started==false){

		  // In PCM mode no encoder is made; the encode thread is created but never started, and
		  // stop does not join it.
		  if (pcmMode) {
			this.pcmPath=FileHelper.createFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
		   } else {
		
			 // Any encoder left from an earlier session is released before a new one replaces it.
			 if(encoder!=null){
 			    encoder.release();
				 encoder=null;
			  }
			 m4aPath=FileHelper.createTempPath("m4a");
			
			 encoder=new BoxEncoder();
			 encoder.init(m4aPath, 2, 44100, 64000);
			 Log.i("lansosdk","mSaveM4AFile:"+m4aPath);
		   }
		   
		  encodeThread = new RecordEncodeThread(this);
		  captureThread = new RecordCaptureThread(this);
		  
	      this.started=true;
	}
		
		try {
			// startLock is held for the session and released by stop.
			startLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recording.set(true);

		if (pcmMode == false) {
			encodeThread.start();
		}

		captureThread.start();
		
		paused = false;
	
		int waitCount=0;
		// Waits at most 300 x 10 ms = 3 s for capture to set firstSampleTime, as MicLine does.
		while (firstSampleTime == 0 && (waitCount<300)) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			waitCount++;
		}
	}

	public String stop() {
		if (recording.get()) {
			try {
				paused = false;
				recording.set(false);
				// join waits for the capture thread to end; the finally block releases startLock
				// even if the join throws.
				captureThread.join();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				startLock.release();
			}
		}
		if (pcmMode == false && encoder != null && encodeThread != null) {
			try {
				encodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The encoder is released only after the encode thread has finished with it.
			encoder.release();
			encoder=null;
		}
		// Clearing started makes the next start create a new output file and new threads, which is
		// needed because a finished Java thread cannot be started again.
		this.started=false;
		
		String res=null;
		// Returns pcmPath in PCM mode when that file exists, otherwise m4aPath when it exists,
		// else null.
		if(pcmMode && FileHelper.fileExist(pcmPath)){
			res=pcmPath;
		}else{
			if(FileHelper.fileExist(m4aPath)){
			res =m4aPath;
			}
		}
		return res;
	}
}
