/*
 * Records PCM frames pushed by the caller into an m4a file. prepare picks a new file path, starts
 * an encoder on it and creates the writer thread, and start launches that thread and turns
 * recording on. pushAudioData queues a copy of each frame of exactly getFrameSize() bytes with a
 * wall-clock time. stop turns recording off, shuts the encoder, joins the writer thread and
 * returns the path if the file exists. frameCount, presentationTimeNs and lastPushNanos are shared
 * with getCurrentPTSNS under lock.
 */
package com.lansosdk.box;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频通道类, 使用步骤:
 *  step1: 调用prepare方法;
 *  
 *  step2:开始调用 start方法
 *  
 *  step3:推流,调用 pushAudioData方法
 *  
 *  step4: 停止录制, 调用stop方法,并保存文件.
 * 
 * 本类目前和 视频合成系列类无关.<br>
 * 
 */
public class AudioLine {
	private String filePath;
	private final int frameSize;
	private final Object lock = new Object();
	protected long startTimeUs = -1;

	private Semaphore semaphore = new Semaphore(1);
	volatile AtomicBoolean recording = new AtomicBoolean(false);
	SizeUtil encoder;

	
	
	LinkedBlockingQueue frameQueue = new LinkedBlockingQueue();  //录制的时候放入队列, 保存的时候取出来.
	private AudioWriterThread writerThread = null;

	private long frameCount = 0;
	private long lastPushNanos;
	/**
	 * 每帧的时间. 单位ns
	 */
	private float frameDurationNs;


	private boolean prepared = false;
	private int sampleRate = 44100;
	private int bitRate = 64000;
	private int channels = 2;
	private long presentationTimeNs=0;

	private onAudioLineStartedListener startedListener = null;

	/**
	 * 
	 * @param channels 通道数, 1或2.超过2个错误
	 * @param sampleRate 采样率, 44100,48000,96000三种可选
	 * @param bitRate 码率,如64000. 2个声道时必须是32k,64k,96k等32的倍数.
	 */
	public AudioLine(int channels,int sampleRate,int bitRate) {
		// Stereo frames are 4096 bytes; any other channel count, including 1, gives 2048.
		if (channels == 2) {
			this.frameSize = 2048 * channels;
		} else {
			this.frameSize = 2048;
		}
		this.channels=channels;
		this.bitRate=bitRate;
		this.sampleRate=sampleRate;
	}

	protected final String getFilePath() {
		return filePath;
	}

	protected final void resetFrameCount() {
		this.frameCount = 0;
	}

	protected final void markPushTime() {
		lastPushNanos = System.nanoTime();
	}

	public int getBitRate() {
		return this.bitRate;
	}

	public int getChannels() {
		return this.channels;
	}

	/**
	 * @return 获得当前的时间戳
	 */
	public long getCurrentPTSNS() {
		long ret = 0;
		synchronized (lock) {
			// Returns 0 until a frame is pushed. At 44100 Hz one frame lasts about 23,219,955 ns,
			// so 3 pushes followed by 5 ms of waiting give about 74,659,864 ns.
			if (frameCount != 0) {
				long delta = System.nanoTime() - lastPushNanos;
				Log.i("lansosdk", "delta is---->"+delta);
				ret = delta + presentationTimeNs;
			}
		}
		return ret;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public int getSampleRate() {
		return this.sampleRate;
	}

	/**
	 * 是否正在录制.
	 * 
	 * @return
	 */
	public boolean isRecording() {
		return recording.get();
	}

	
	/**
	 * 准备工作, 内部会新建一个保存目录, Path可以通过stop拿到.
	 */
	public void prepare() {
		synchronized (this) {
			// Guarded by this object's monitor so two callers cannot create two encoders for one
			// recording.
			if (!prepared) {
				this.filePath = FileHelper.newFilePath("m4a");
				encoder = new SizeUtil();
				encoder.setup(this.sampleRate, this.channels, this.bitRate, this.filePath);
				encoder.startEncode();
				prepared = true;
				Log.i("lansosdk", "save m4a file is:"+this.filePath);
				// One frame is 1024 samples per channel: at 44100 Hz that is 1024 / 44.1 ms, about
				// 23.22 ms, stored in ns.
				frameDurationNs = (1024 / (sampleRate / 1000.f)) * 1000 * 1000;
				// Created here but only started by start().
				writerThread = new AudioWriterThread(this);
			}
		}
	}

	 /**
	 * 像队列中，推送音频数据，注意推送过程中手机系统不要锁定屏幕，否则
	 * 线程将会被阻塞而无法编码；,建议在post线程中调用,否则阻塞会影响其他UI操作.
      * @param pcmBuffer
      */
	public void pushAudioData(byte[] pcmBuffer) {
		// Set by the first call even if that frame is then dropped.
		if (startTimeUs == -1) {
			startTimeUs = System.currentTimeMillis() * 1000;
		}
		 // Frames pushed before start, after stop, or of the wrong length are dropped without
		 // notice.
		 if (!isRecording() || pcmBuffer == null || pcmBuffer.length != frameSize)
             return;
		 
         final long ts = System.currentTimeMillis();
         synchronized (lock) {
             ++frameCount;
             // The pts counts the frame just pushed, so the first frame gets one frame duration
             // rather than 0.
             presentationTimeNs=(long) (frameDurationNs * frameCount);
             lastPushNanos = System.nanoTime();
         }
         
         // Copied so the caller may reuse its buffer as soon as this returns.
         byte[] out = new byte[pcmBuffer.length];
         System.arraycopy(pcmBuffer, 0, out, 0, pcmBuffer.length);
         frameQueue.add(new AudioFrame(ts, out));
	}

	
	
	/**
	 * 如果中途需要删除, 调用该方法, 需要重新录制后才可使用.
	 */
	public void release() {
		if (recording.get() || encoder != null) {
			this.stop();
		}
		this.filePath = null;
	}

	public void setOnAudioLineStartedListener(onAudioLineStartedListener listener) {
		this.startedListener = listener;
	}

	/**
	 * 开始录制
	 */
	public void start() {
		if (!prepared) {
			prepare();
		}
		// A second start while recording does nothing.
		if (!this.recording.get()) {
			writerThread.start();
			recording.set(true);
			this.frameCount = 0;
			if (startedListener != null)
				startedListener.onStarted(this);
		}
	}

	/**
	 * 停止录制,并返回m4a文件路径.
	 * 如果没有录制成功. 返回null
	 */
	public String stop() {
		String ret = null;
		if (recording.get()) {
			try {
				// Recording is turned off first so pushAudioData stops queueing before the encoder
				// is shut down.
				recording.set(false);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				semaphore.release();
			}
		}
		if (encoder != null) {
			encoder.stopEncode();
			encoder.release();
			encoder = null;
		}
		frameCount = 0;
		// A later start() prepares a new file, encoder and writer thread.
		prepared = false;

		if (writerThread != null) {
			try {
				// Waits for the writer thread to end; an interrupt is printed and stop carries on.
				writerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// null is returned when no file exists at the path.
		if(FileHelper.fileExists(this.filePath)){
			ret=this.filePath;
		}
		return ret;
	}
	
}
