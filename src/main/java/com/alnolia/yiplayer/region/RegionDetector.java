/*
 * Decides whether the device looks overseas by querying two services in turn on background tasks.
 * detect asks the geo service first; any reply other than the expected domestic marker starts a
 * query to the status service. A status reply without a "CN" value sets overseas. Each new fetch
 * cancels the previous task, so at most one runs at a time, and overseas stays false until a
 * status reply proves otherwise.
 */
package com.alnolia.yiplayer.region;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.yiplayer.region.UrlFetchTask.ResultListener;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegionDetector {
	private static final String GEO_URL = "http://geo.region.example/country/ip.js";
	private static final String STATUS_URL = "http://ip.region.example/tbl/get_status_xml.php";

	/**
	 * Created eagerly; after release clears it, getInstance builds a fresh detector and the
	 * previous overseas result is lost.
	 */
	private static RegionDetector instance = new RegionDetector();

	public static RegionDetector getInstance() {
		if (instance == null) {
			instance = new RegionDetector();
		}
		return instance;
	}

	public void release() {
		cancelTask();
		instance = null;
	}

	private boolean overseas = false; // 默认算作国内

	private UrlFetchTask task;
	/**
	 * Called from the task's onPostExecute, on the main thread.
	 */
	private ResultListener listener = new ResultListener() {
		@Override
		public void onResult(String result, String url) {
			if (TextUtils.isEmpty(result)) { // 失败时处理
				return;
			}

			if (url.equals(GEO_URL)) { // GEO地址的返回
				// var kkarea = 1
				Pattern p = Pattern.compile("^\\s*var\\s*kkarea\\s*=\\s*1\\s*;\\s*$");
				// With no MULTILINE flag, ^ and $ bind to the whole reply, so "var kkarea=1;"
				// matches, but "var kkarea = 2;" or any extra text starts the status query.
				Matcher m = p.matcher(result);

				if (!m.find()) { // 不为国内
					fetch(STATUS_URL);
				}
			} else if (url.equals(STATUS_URL)) { // 状态服务器的返回
				// value="CN"
				if (!result.toLowerCase(Locale.US).contains("value=\"cn\"")) { // 不含有字样
					// Lowercasing with Locale.US makes the check case-insensitive, so value="CN"
					// and value="cn" both count as domestic; once set, overseas is never cleared.
					overseas = true;
				}
			}
		}
	};

	public void detect() {
		fetch(GEO_URL);
	}

	@SuppressLint("InlinedApi")
	private void fetch(String url) {
		// Cancelling first keeps one task in flight; when a geo reply starts the status query,
		// this cancels the geo task, which has already delivered its result.
		cancelTask();

		task = new UrlFetchTask(listener);

		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.execute(new String[] { url });
		} else {
			// From Honeycomb on, plain execute runs tasks one after another on a serial executor,
			// so the thread pool keeps this fetch from waiting behind other AsyncTasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
		}
	}

	public boolean isOverseas() {
		return overseas;
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
}
