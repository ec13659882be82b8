/*
 * Captures microphone audio with a capture thread and an encode thread that work on this object's
 * fields, optionally changes its speed, and passes the PCM through a ring buffer to an AudioSink.
 * start allocates the speed filter, buffers and both threads, holds startLock for the session and
 * waits up to 3 s for the first sample time. stop clears started, joins the threads, releases the
 * lock, and only then frees the speed filter and ring buffer. The static helpers give the threads
 * access to the sink and to an optional PCM file.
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

/**
 * Capture sound from the microphone or other audio inputs.
 *  
 */
public class MicLine {
	String pcmPath;
	AudioRecord audioRecord;
	AudioSpeedFilter speedFilter;
	byte[] pcmBuffer;

	protected boolean paused = false;
	protected volatile long firstSampleTime = 0;
	protected volatile long lastTimestamp;

	FileOutputStream pcmStream = null;
    BufferedOutputStream pcmBufferedStream = null;
	private Semaphore startLock = new Semaphore(1);
	boolean started = false;
	
	LinkedBlockingQueue dataQueue = new LinkedBlockingQueue();
	
	private LineCaptureThread recordThread;
    private LineEncodeThread encodeThread = null;

	AudioSink audioSink = null;

    float volume=1.0f;

    RingBuffer ringBuffer = null;
    byte[] readBuffer = new byte[4096];
    
    float sampleSpeed=1.0f;
    final boolean pcmMode;

	/**
	 * The argument is ignored and pcmMode is always false, so start always runs the encode thread
	 * and setAudioSink always keeps the sink.
	 */
	protected MicLine(boolean isPcm) {
		// PCM模式不启用, 参数不使用;
		this.pcmMode = false;
	}

	/**
	 * pcmStream is nulled after wrapping, so closePcmFile closes only the buffered stream, which
	 * closes the file stream with it.
	 */
	static void openPcmFile(MicLine line, File file) {
		try {
			line.pcmStream = new FileOutputStream(file);
			line.pcmBufferedStream = new BufferedOutputStream(line.pcmStream);
			line.pcmStream = null;
		} catch (IOException e) {
			Log.e("lansosdk", "video encoder cannot open write file: " + e.toString());
		}
	}

	static void writeToSink(MicLine line, byte[] data) {
		// Does nothing until start has created speedFilter, and it needs ringBuffer and audioSink
		// to be set.
		if (line.speedFilter != null) {
			// Data is copied into the 441000-byte pcmBuffer, so input must not be longer than
			// that. Speed is changed only when sampleSpeed is not 1.0, and the ring buffer
			// receives the resulting byte count.
			System.arraycopy(data, 0, line.pcmBuffer, 0, data.length);
			int length = data.length;
			int size = line.sampleSpeed != 1.0f && line.speedFilter != null ? line.speedFilter.changeSpeed(line.pcmBuffer, data.length, line.sampleSpeed) : length;
			line.ringBuffer.write(line.pcmBuffer, size);
			// 从环形缓冲区取出数据送入音频接收端, 直到取空或写入失败;
			while (line.ringBuffer.read(line.readBuffer) && line.audioSink.write(line.readBuffer)) {
			}
		}
	}

	static void processPcm(MicLine line, byte[] src, byte[] dst, int length) {
		LayerShader.gxo7(src, dst, length);
	}

	static void writePcmFile(MicLine line, byte[] data) {
		if (line.pcmBufferedStream != null) {
			try {
				line.pcmBufferedStream.write(data);
			} catch (IOException e) {
				Log.e("lansosdk", e.toString());
			}
		} else {
			Log.e("lansosdk", "videoencoder write file error bos is null");
		}
	}

	static void closePcmFile(MicLine line) {
		try {
			if (line.pcmBufferedStream != null) {
				line.pcmBufferedStream.close();
			}
			if (line.pcmStream != null) {
				line.pcmStream.close();
			}
		} catch (IOException e) {
			// An IOException on close is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
    protected final void start() {

		// A second start while started does nothing.
		if (!started) {
			speedFilter = new AudioSpeedFilter(44100);
			pcmBuffer = new byte[441000];
		    ringBuffer = new RingBuffer();
		    
			try {
				// startLock stays held for the whole session and is released by stop.
				startLock.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			started = true;

		    encodeThread = new LineEncodeThread(this, (byte) 0);
		    recordThread = new LineCaptureThread(this, (byte) 0);

			if (pcmMode == false) {
				encodeThread.start();
			}

			recordThread.start();
			paused = false;
 
			int timtout_num=0;
			// Waits up to 300 x 10 ms = 3 s for the capture thread to record firstSampleTime, and
			// only logs if it never arrives.
			while (firstSampleTime == 0 && (timtout_num<300)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				timtout_num++;
			}	
			if(firstSampleTime==0){
				Log.e("lansosdk","AudioRecord is wait out time...may be donot record mic");
			}
		}
	}

	protected final void setAudioSink(AudioSink sink) {
		if (pcmMode) {
			this.pcmPath=FileHelper.createFilePath(LanSoEditorBox.getTempFileDir(),".pcm");
		} else {
			audioSink = sink;
		}
	}
	
	protected final  boolean isStarted() {
		return started;
	
	}
	protected final void pause() {
		paused = true;
	}

	
	protected final void resume() {
		paused = false;
	}
	
	protected final  void stop() {

		if (started) {
			paused = false;
			started = false;
			try {
				// join waits for the capture thread to end; the finally block releases startLock
				// even if the join fails.
				recordThread.join();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				startLock.release();
			}
		}

		if (pcmMode == false) {
			if (encodeThread != null) {
				try {
					encodeThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// The speed filter and ring buffer are released only after both threads are joined, so
		// neither thread uses them after release.
		if (speedFilter != null) {
			speedFilter.release();
			speedFilter = null;
		}
		if (ringBuffer != null) {
			ringBuffer.release();
			ringBuffer = null;
		}
	}
	
	protected final  void stopIfStarted() {
		if(started){
			stop();
		}
	}


    /**
     * Set the volume of microphone. Values not above 0 are ignored. default:1.0f;
     * @param newVolume
     *            Volume level.
     */
	public void setVolume(float newVolume) {
		// Zero or negative values are ignored.
		if(newVolume>0){
		    this.volume=newVolume;
		}
	}
	
	/**
     * 控制麦克风的播放速度;
     * 默认1.0  不加速也不减速;
     *0.5倍到2倍速度, 超出范围则恢复为1.0;
	 */
	public void setSampleSpeed(float speed) {
		// Out-of-range values reset to 1.0 instead of being clamped, e.g. 3.0 gives 1.0.
		if(speed>=0.5f && speed<=2.0f){
		   sampleSpeed=speed;
		}else{
		   sampleSpeed=1.0f;
		   Log.e("lansosdk","samplerate  set error.range is:0.5f--2.0f");
		}
	}
}
