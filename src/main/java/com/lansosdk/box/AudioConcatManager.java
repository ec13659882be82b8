/*
 * Joins several audio files into one and returns the new file's path, or null. Each added item is
 * prepared first and kept only if that succeeds. executeConcat takes one of two paths. If every
 * item matches the first in format and channel count, the source paths go to
 * BoxVideoEditor.concatAudio in list order. Otherwise each item is converted to PCM, the PCM files
 * are appended into one temporary .pcm file, and M4aEncoder turns it into a temporary .m4a.
 */
package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioConcatManager {

	/**
	 * Holds only items whose prepare() succeeded, in the order added, which is the order of the
	 * audio in the output.
	 */
	private ArrayList audioItems = new ArrayList();
	
	public AudioConcatManager(Context context){
		
	}
	

	/**
	 * 插入音频
	 * @param outPath  音频文件路径
	 * @return  true 添加成功,false :失败
	 */
	public boolean addAudio(String outPath)
	{
		boolean ret=false;
		AudioConcatItem cItem=new AudioConcatItem(outPath);
		// A file that fails prepare() is not added, and false is returned.
		if(cItem.prepare())
		{
			synchronized (audioItems) {
				audioItems.add(cItem);
				ret=true;
			}
		}
		return ret;
	}
	
	/**
	 * 插入音频pcm
	 * @param path     音频文件路径
	 * @param channels  音频声道数[1-2]
	 * @param sampleRate  音频采样率[8000,44100,4800]
	 * @param startPts         起始时间,单位 us 微秒   微秒是 1000 * 1000 分之一秒
	 * @param endPts           结束时间,单位 us 微秒   微秒是 1000 * 1000 分之一秒
	 * @param isauto  true 如果长度不足,自动补齐.   false:如果长度不足,不自动补齐,以有的为准.
	 * 
	 * @return  true 添加成功,false :失败
	 */
	public boolean addAudioPCM(String path,int channels,int sampleRate,long startPts ,long endPts, boolean isauto)
	{
		boolean ret=false;
		// endPts must be positive and startPts non-negative, so an endPts of 0 is rejected with
		// only a log line; sampleRate is not checked.
		if(channels> 0 && endPts > 0 && startPts >=0 &&endPts >=0)
		{
			AudioConcatItem cItem=new AudioConcatItem(path, channels,sampleRate,endPts, isauto);
			if(cItem.prepare())
			{
				cItem.startUs=startPts;
				cItem.endUs=endPts;
				synchronized (audioItems) {
					audioItems.add(cItem);
					ret=true;
				}	
			}
		}else{
			Log.e("AudioConcatManager", "main pcm Layer is null. cannot push sub audio pcm");
		}
		return ret;
	}
	
	/**
	 * 执行音频合并处理
	 * @return  返回合并后的音频保存路径, null 代表错误
	 */
	public String executeConcat()
	{
		String returnPath=null;
		
		boolean isSameFormat =true;
		// With no items null is returned; with one item the loop does not run, so the direct
		// concat path is taken.
		if(audioItems.size() >0){
			AudioConcatItem  firstItem=(AudioConcatItem) audioItems.get(0);
			for(int i=1;i< audioItems.size();i++)
			{
				AudioConcatItem  checkItem=(AudioConcatItem) audioItems.get(i);
				if(!firstItem.format.equals(checkItem.format)){
					isSameFormat=false;
					break;
				}
				
				// Only format and channel count are compared; items that differ just in sample
				// rate still take the direct path.
				if(firstItem.channels != checkItem.channels)
				{
					isSameFormat=false;
					break;
				}
			}
			
			if(isSameFormat)
			{
				returnPath=FileHelper.newFilePath(((AudioConcatItem) audioItems.get(0)).outputPath);  
				
				BoxVideoEditor  lanSoEditorBox=new BoxVideoEditor();
				String inputPaths[]=new String[audioItems.size()];
				for(int i=0; i< audioItems.size() ; i++)
				{
					inputPaths[i]= ((AudioConcatItem) audioItems.get(i)).sourcePath;
				}
				lanSoEditorBox.concatAudio(inputPaths, returnPath);
			}else{
				for(AudioConcatItem item: (ArrayList<AudioConcatItem>) audioItems )
				{
					item.convertToPcm();//将所有的音频文件转成PCM格式文件.
				   
				}
				String m4aPath;
				m4aPath=FileHelper.newFilePathInDir(LanSoEditorBox.getTempFileDir(), ".pcm");  //对转换后的文件进行合成.
				FileOutputStream outputStream = null;
				FileInputStream inputStream = null;
			    try {
			                 outputStream = new FileOutputStream(new File(m4aPath));
			                 for(AudioConcatItem item:(ArrayList<AudioConcatItem>) audioItems )
			                 {
			                	 inputStream=new FileInputStream(new File(item.path));
			                	 // Each item's PCM file is appended in list order, and its stream
			                	 // is closed and nulled before the next, so the finally block only
			                	 // closes a stream left open by a failure.
			                	 SizeUtil.copyStream(inputStream, 0L, -1L, outputStream);
			                 	 inputStream.close();
			                 	 inputStream=null;
			                 }
			                   outputStream.close();
			                   // Nulled after closing so closeQuietly in the finally block does
			                   // not close it again.
			                   outputStream=null;
			            } catch (IOException e) {
			            e.printStackTrace();
			            // On a read or write failure the partial .pcm file is deleted and null
			            // returned; the finally block still runs.
			            FileHelper.deleteFile(m4aPath);
			            return null;
			        } finally {
			            closeQuietly(inputStream);
			            closeQuietly(outputStream);
			        }
				
				
				String resultPath=FileHelper.newFilePathInDir(LanSoEditorBox.getTempFileDir(), ".m4a");
				M4aEncoder m4aEncode=new M4aEncoder();
				// The joined PCM is encoded at a fixed 44100 Hz and 64000 bps whatever the inputs
				// were.
				m4aEncode.encode(m4aPath, resultPath, 44100,64000);
				FileHelper.deleteFile(m4aPath);
				returnPath=resultPath;
			}
		}
		return returnPath;
	}
	
	/**
	 * Ignores null and only prints a close failure, so cleanup never replaces the try block's
	 * exception or return value.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * 需要调用它来释放资源.
     */
	public void release()
	{
		for(AudioConcatItem item: (ArrayList<AudioConcatItem>) audioItems)
		{
			item.release();
		}
	}

}
