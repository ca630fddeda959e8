/*
 * Uploads crash data cached on the device to the "/cpi/crash" endpoint. run sends cached logs,
 * then cached reports, each as one JSON array, and clears or keeps each cache according to the
 * server's answer. getInstance stores a new object in the static instance, and start schedules
 * that instance on its single-thread executor. The first run stops the task after one pass whether
 * or not the network is up. A static ReentrantLock guards starting, stopping and each run, and the
 * AtomicBoolean running tells them whether a task is active. uploadExceptions is a separate static
 * path that sends only the cached exceptions.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.Logger;
import com.testin.agent.data.CrashReport;
import com.testin.agent.data.LogCache;
import com.testin.agent.data.ReportCache;
import com.testin.agent.model.ReportLog;
import com.testin.agent.util.NetUtil;
import com.testin.agent.util.ReportHelper;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheUploader implements Runnable {
	private Context context;
	private static CacheUploader instance;
	private ScheduledExecutorService executor;
	private ScheduledFuture future;
	/**
	 * Static and reentrant: run holds it while calling stopUploader, and cancelTask then takes it
	 * again on the same thread.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	private AtomicBoolean running = new AtomicBoolean(false);

	public CacheUploader(Context context) {
		this.context = context;
		executor = Executors.newSingleThreadScheduledExecutor();
	}

	public static CacheUploader getInstance(Context context) {

		lock.lock();
		try {
			// Replaces any earlier instance on each call; the static methods below act on
			// whichever object was stored last.
			instance = new CacheUploader(context);
		} finally {
			lock.unlock();
		}
		return instance;

	}

	/**
	 * Returns early when no task is running. Otherwise it clears the flag, cancels the scheduled
	 * future and shuts the executor down, after which that executor accepts no new tasks.
	 */
	private void cancelTask(boolean interrupt) {
		if (!running.get()) {
			Logger.info("TestinCacheUploader", "CacheUploader is stopped");
			return;
		}

		lock.lock();
		try {
			instance.running.set(false);
			instance.future.cancel(interrupt);
			instance.executor.shutdown();

			Logger.info("TestinCacheUploader", "CacheUploader stopped");
		} finally {
			lock.unlock();
		}
		return;
	}

	/**
	 * Returns true only when the reply is non-empty JSON whose "en" field is 0. An empty reply or
	 * any other code returns false, and a reply that is not JSON or lacks "en" throws
	 * JSONException.
	 */
	private static boolean uploadBatch(Context context, String payload) throws JSONException {
		boolean ret = false;

		String uri = "/cpi/crash";
		String url = NetUtil.getUrl(uri);
		String httpResponse = HttpSender.post(url, payload,
				"submore", 30000);

		if (!TextUtils.isEmpty(httpResponse)) {
			JSONObject jObject = new JSONObject(httpResponse);
			int errno = jObject.getInt("en");
			switch (errno) {
			case 0:
				ret = true;
				break;
			}
		}

		return ret;
	}

	public static void stopUploader() {
		if (instance != null)
			instance.cancelTask(true);

	}

	public static void uploadExceptions(Context context) throws JSONException {

		ReportCache cache = new ReportCache(context);

		List<CrashReport> reports = cache.getExceptions();

		// An empty cache sends nothing and leaves the cache untouched; otherwise each exception
		// becomes one "exception" entry in a single batch.
		if (reports.size() > 0) {
			JSONArray jsonArray = new JSONArray();

			for (CrashReport r : reports) {
				ReportLog log = new ReportLog();
				log.setType("exception");
				log.setContent(ReportHelper.getExceptionContent(r));
				jsonArray.put(log.toJson());
			}

			String payload = jsonArray.toString();

			if (!TextUtils.isEmpty(payload)) {
				boolean rel = uploadBatch(context, payload);
				if (rel) {
					cache.onExceptionsUploaded();
				} else {
					cache.onExceptionsUploadFailed();
				}
			}
		}
	}

	private void startTask() {
		if (running.get()) {
			Logger.debug("TestinCacheUploader", "CacheUploader is running");
			return;
		}

		running.set(true);

		// Initial delay 0 runs the first pass at once. Later runs every 3000 ms happen only while
		// the task is not stopped, and run stops it at its end.
		this.future = executor.scheduleAtFixedRate(this, 0,
				3000L, TimeUnit.MILLISECONDS);

	}

	private void uploadCachedReports() throws JSONException {

		ReportCache cache = new ReportCache(context);
		List<CrashReport> reports = cache.getReports();

		if (reports.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (CrashReport r : reports) {
				String reportContent = "";
				String tpString = "";
				ReportLog log = new ReportLog();

				// Type 10 is sent as "submit" and 11 as "exception"; any other type still adds an
				// entry, with empty type and content.
				switch (Integer.valueOf(r.getType())) {
					case 10:
						tpString = "submit";
						reportContent = ReportHelper.getSubmitContent(r);
						break;
					case 11:
						tpString = "exception";
						reportContent = ReportHelper.getExceptionContent(r);
						break;
				}

				log.setType(tpString);
				log.setContent(reportContent);
				jsonArray.put(log.toJson());

			}

			String payload = jsonArray.toString();

			if (!TextUtils.isEmpty(payload)) {
				boolean rel = uploadBatch(context, payload);
				if (rel) {
					cache.onReportsUploaded();
				} else {
					cache.onReportsUploadFailed();
				}
			}
		}

	}

	private void uploadCachedLogs() throws JSONException {
		LogCache logCache = new LogCache(context);
		List<ReportLog> logs = logCache.getLogs();
		if (logs.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (ReportLog s : logs) {
				jsonArray.put(s.toJson());
			}

			String payload = jsonArray.toString();

			if (!TextUtils.isEmpty(payload)) {
				boolean rel = uploadBatch(context, payload);
				if (rel) {
					logCache.onUploadSuccess();

				} else {
					logCache.onUploadFailure();
				}
			}
		}
	}

	public void start() {
		if (instance == null)
			return;

		lock.lock();
		try {
			instance.startTask();
			Logger.info("TestinCacheUploader",
					"CacheUploader started");
		} finally {
			lock.unlock();
		}

	}

	@Override
	public void run() {

		// Checks the flag before taking the lock, so a run queued after a stop returns without
		// doing any work.
		if (!instance.running.get())
			return;

		lock.lock();
		try {

			if (NetUtil.isNetworkAvailable(context)) {

				// Each upload has its own try, so a failure in the logs does not skip the reports;
				// errors are only logged.
				try {
					uploadCachedLogs();
				} catch (Exception e) {
					Logger.error("TestinCacheUploader", "an error occured, because" + e.toString());
				}
				try {
					uploadCachedReports();
				} catch (Exception e) {
					Logger
							.error("TestinCacheUploader", "an error occured, because" + e.toString());
				}

				// Stops after one pass, so fixed-rate scheduling does not repeat the uploads. The
				// same happens when the network is down, so this object does not retry later.
				stopUploader();
			} else {
				Logger.log("Current network is disconnected or disabled");
				stopUploader();
			}

		} finally {
			lock.unlock();
		}

	}

}
