package com.lorvorix.rts.util;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

// Sends the XingCloud analytics URLs that CloudAnalysisUitl builds, one HTTP GET each, in the background.
public class CloudAnalysisManager {
	private static final String TAG = "CloudAnalysisManager";
	private static final LinkedBlockingDeque<String> mLogs = new LinkedBlockingDeque<String>();
	private static Thread mSender = null;

	public static void addLog(String url) {
		mLogs.offer(url);
	}

	// starts sending the queue; logs queued before wait for it
	public static synchronized void onStart() {
		if (mSender != null)
			return;
		mSender = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						String url = mLogs.take();
						if (Thread.currentThread().isInterrupted()) {
							// stopped while a log came in: it waits for the next sender
							mLogs.offerFirst(url);
							break;
						}
						send(url);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}, TAG);
		mSender.start();
	}

	public static synchronized void onFinished() {
		if (mSender != null) {
			mSender.interrupt();
			mSender = null;
		}
	}

	private static void send(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			Log.d(TAG, "sent[" + conn.getResponseCode() + "] " + url);
		} catch (Exception e) {
			// the server is down: this log is dropped, the next one is tried
			Log.d(TAG, "send failed: " + url + " " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
