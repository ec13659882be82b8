package com.lansosdk.box;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用来加载音频文件, 作为音频输入音源,用来合成或其他
 *
 */
public abstract class AudioSource {
	/**
	 * Subclasses produce samples, and dispatchSamples hands each buffer to every registered input
	 * in the order the inputs were added.
	 */
	protected boolean disabled;
	protected int sampleRate =44100;
	protected long mediaTimeUs=0;
	
	protected byte[] buffer =new byte[4096];
	protected float volume = 1.0f;

	int frameCounter=0;

	private ArrayList freezeRanges=new ArrayList();

	/**
	 * 音频文件的解码器
	 */
	protected AudioDecoder decoder = null;


	protected long accumulatedTimeNs=0;
	 

	protected  Object lock = new Object();
	private Object inputsLock = new Object();
	private List inputs;


	public AudioSource() {
		inputs = new ArrayList();
		frameCounter=0;
		Arrays.fill(buffer,(byte)0);
	}

	abstract void produceSamples() ;


	/**
	 * 把输入放到链表中去.
	 * @param input
	 */
	protected final synchronized void addInput(IAudioSourceInput input) {
		synchronized (inputsLock) {
			inputs.add(input);
		}
	}

	/**
	 * 分发音频pcm数据.
	 * @param samples PCM data
	 * @param ptsUs 时间戳, 单位us
	 */
	protected final synchronized void dispatchSamples(final byte[] samples, final long ptsUs) {
		synchronized (inputsLock) {
			for (IAudioSourceInput input : (List<IAudioSourceInput>) inputs) {
				input.samplesInput(samples, ptsUs);
			}
		}
	}

	/**
	 * 时间戳落在冻结区间内时, 累加一帧的时长并返回true.
	 */
	protected final boolean applyFreeze(long ptsTime){
		if(this.freezeRanges.size()==0){
			return false;
		}
		 
		for(TimeRange range : (ArrayList<TimeRange>) this.freezeRanges){
			// Ranges include both ends. Once a timestamp passes a range's end, the range is marked
			// inactive, and this code never sets it active again.
			if(range.active && (ptsTime >=range.startUs && ptsTime <= range.endUs)){
				
	            // This is one 1024-sample frame in ns: at 44100 Hz, 1.024e9 / 44100 ≈ 23,219,954.
	            // It is added once per frozen frame.
	            final long endTime =(long)(1.024E09 / this.sampleRate);
	            accumulatedTimeNs +=endTime;  //一帧
	            return true;
			}else{
				if(ptsTime  > range.endUs){
					range.active = false; //超过最大值, 标识为非法状态.
				}
			}
		}
		 
		return false;
   }
	
	/**
	 * 设置一定的时间内, 重复播放.  只对Mp3,M4a等文件有用.对MicSouce来说, 是无效的
	 * @param start 想要开始重复的时间戳,  单位us微秒
	 * @param end  想要重复到的时间戳, 单位us微秒
	 * @param repeatCount  重复的次数,[1-30]次.
	 *  
	 *  比如原始文件是: a1,a2,a3,a4,a5,a6
	 *  调用的时间是: addTimeRepeat(3*1000000, 4*1000000, 3);
	 *     表示将从3s 到4s的时间戳播放3次. 
	 *     那将播放 a1,a2,a3,a3,a3,a3,a4,a5,a6文件, 相当于多播放2次 
	 *
	 */
	public void addTimeRepeat(long start,long end,int repeatCount){
		// Repeat and stretch settings take effect only if a decoder exists at call time; otherwise
		// they are dropped.
		synchronized (lock) {
			if(this.decoder!=null){
				this.decoder.setTimeRepeat(start, end, repeatCount);
			}
		}
	}
	
	public void addTimeFreeze(long start,long end){
		this.freezeRanges.add(new TimeRange(start,end));
	}
	
	/**
	 * 设置某个时间段内的播放速度; 目前只调整,mp3/m4a格式的文件
	 * @param start  想要开始的时间戳
	 * @param end  想要结束的时间戳;
	 * @param speed  速度,[0.5-2.0]
	 * 比如原始文件是: a1,a2,a3,a4,a5,a6
	 * 调用的时间是:  addTimeStretch(2*1000000, 5*1000000,2.0f);
	 *   表示将从2s 到 5s的时间戳播放速度设置为2倍,  速度设置大于1, 是加快播放 
	 *   那将播放 a1,a2,a3,a4,a5,a6文件, 但a3/a4/a5的播放速度加快2倍,  
	 */
	public void addTimeStretch(long start,long end,float speed){
		// Speeds outside [0.5, 2.0] are ignored without any log.
		if(speed >=0.5f && speed <= 2.0f){
			synchronized (lock) {
				if(this.decoder!=null){
					this.decoder.setTimeStretch(speed, start,end,false);
				}else{
					Log.i("lansongsdk", " ADS ERROR CODE 12548");
				}
			}
		}
	}
	
	/**
	 * 按每帧1024个采样计算下一帧的时间戳, 单位us
	 */
	protected  final long nextPtsUs(){
		// The shift by 10 multiplies by 1024 samples per frame. The first call returns 0, and at
		// 44100 Hz frame 1 gives 23219 us. The int shift stays in range for frames below 2^21.
		return (long)(((frameCounter++ << 10) * 1000000.0) / sampleRate);
	}
	
	
	/**
	 * reset frameCounter to 0
	 */
	protected void resetFrameCounter(){
		frameCounter=0;
	}
	/**
	 * 跳转到某个时间戳
	 * @param timeUs 想要跳转的时间戳, 单位us微秒
	 * @return true 表示跳转成功,  false 取决于decoder为空.
	 */
	public boolean seek(long timeUs) {
		boolean ret = false;
		if (this.decoder != null) {
			ret =  this.decoder.seekTo(timeUs);
		}
		return ret;
	}
	
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	/**
	 * 设置音频播放完毕后,是否重复从头开始播放.只对 Mp3/m4a文件有用;
	 * @param looping true 是重复播放, false不重复
	 */
	public void setLooping(boolean looping) {
		// Both values reach the decoder; a null decoder only logs.
		if (decoder != null) {
			decoder.setLooping(looping);
		} else {
			Log.e("aSource", "decoder maybe null;");
		}
	}

	/**
	 * 设置该音频的音量, 比如想要录制没有的视频下的背景音乐,只写入麦克风声音时,把音乐音量设置为0  
	 * @param f
	 */
	public void setVolume(float f) {
		synchronized (lock) {
			volume = f;
		}
	}
}
