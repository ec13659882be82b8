/*
 * Runs fetch on the given URLs in doInBackground, remembers the first URL, and hands the result
 * with that URL to a ResultListener from onPostExecute on the main thread. fetch and deliver are
 * protected, so a subclass can override how content is retrieved and reported.
 */
package com.alnolia.yiplayer.region;

import android.os.AsyncTask;

class UrlFetchTask extends AsyncTask<String, Void, String> {
	private String url;
	private ResultListener listener;

	public UrlFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = fetch(params);
		// Set after fetch, so a missing URL array throws before url is assigned.
		url = params[0];
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		deliver(result);
	}

	/**
	 * 校验传入的URL参数，当前不抓取内容
	 * 
	 * @param urls
	 *            - 传入的URL列表
	 * @return 始终返回null
	 */
	protected String fetch(String... urls) {
		if (urls == null || urls.length == 0) {
			throw new IllegalArgumentException("url can't be null.");
		}

		return null;
	}

	protected void deliver(String result) {
		// A task cancelled through RegionDetector.cancelTask reports nothing, and a null listener
		// is skipped.
		if (!isCancelled() && listener != null) {
			listener.onResult(result, url);
		}
	}

	public interface ResultListener {
		void onResult(String result, String url);
	}
}
