/*
 * Installs as an uncaught-exception handler that reports a crash, then passes it on to the handler
 * that was the default when this object was built. uncaughtException builds a stack trace and
 * calls reportCrashSync. That method starts a CrashReporterThread and polls the volatile reported
 * flag until the thread sets it, through sendReport or its own save path. sendReport posts the
 * report, plus any cached log, as one JSON array. It saves the report locally whenever the upload
 * cannot be confirmed as sent.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.Logger;
import com.testin.agent.data.CrashReport;
import com.testin.agent.data.LogCache;
import com.testin.agent.model.ReportLog;
import com.testin.agent.util.CommonUtil;
import com.testin.agent.util.ConfigUtil;
import com.testin.agent.util.NetUtil;
import com.testin.agent.util.ReportHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements
		java.lang.Thread.UncaughtExceptionHandler {

	Context context;
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	boolean exceptionReported = false;
	/**
	 * Volatile because the reporter thread writes it while the crashing thread polls it.
	 */
	volatile boolean reported = false;


	private CrashHandler(Context context) {
		this.context = context;
		saveDefaultHandler();
	}

	/**
	 * Lazily creates one shared instance; the context from the first call is kept and later
	 * contexts are ignored.
	 */
	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}

	private void saveDefaultHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	void sendReport(CrashReport report) {
		
		ReportLog currentLog = new ReportLog();
		String reportContent = "";
		LogCache logCache = new LogCache(context);
		ReportLog cachedLog = logCache.getCachedLog();

		String uri = "/cpi/crash";

		if (NetUtil.isNetworkAvailable(context)) {
			
			switch (Integer.valueOf(report.getType())) {
				case 10:
					currentLog.setType("submit");
					reportContent = ReportHelper.getSubmitContent(report);
					currentLog.setContent(reportContent);
					break;
				case 11:
					currentLog.setType("exception");
					reportContent = ReportHelper.getExceptionContent(report);
					currentLog.setContent(reportContent);
					break;
			}

			String batch = "submore";

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(currentLog.toJson());

			// At most one cached log travels with the current report, and its sent state is
			// updated below only if it was added.
			if (cachedLog != null) {
				jsonArray.put(cachedLog.toJson());
			}

			try {
				CommonUtil.updateTime(null);
				int timeout = ConfigUtil.getTimeout(context);
				String url = NetUtil.getUrl(uri);
				String response = HttpSender.post(url,
						jsonArray.toString(), batch, timeout);

				// This return sits inside the try, so the finally block still sets reported and
				// the waiting thread is released.
				if (TextUtils.isEmpty(response)) {
					// HTTP传输出现错误，将报告保存起来
					ReportHelper.saveReport(context, report);
					return;
				}
				// parse response and return code
				JSONObject jObject = new JSONObject(response);
				int errno = jObject.getInt("en");

				switch (errno) {
				case 0:
					// Code 0 means accepted: the report is not saved and the cached log is marked
					// sent. Any other code saves the report for a later upload and marks the log
					// unsent.
					if (cachedLog != null) {
						logCache.markSent(-1);
					}

					break;

				default:
					ReportHelper.saveReport(context, report);
					if (cachedLog != null) {
						logCache.markUnsent(-1);
					}

					break;
				}
			} catch (Exception e) {
				ReportHelper.saveReport(context, report);
				reportException(e);
			} finally {
				// mark as reported
				reported = true;
			}
		} else {
			ReportHelper.saveReport(context, report);
			Logger.info(
					"TesetinCrashHandler",
					"Current network is disconnected or disabled");
			reported = true;
			return;
		}

	}

	/**
	 * Sends a stack trace as {"et": trace} under the "sdkcatch" label. Its own failures are only
	 * logged, so reporting an error cannot throw again.
	 */
	public static void reportException(Exception exception) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("et", CommonUtil.getStackTrace(exception));
			String content = obj.toString();

			String url = NetUtil.getUrl("/cpi/crash");
			String batch = "sdkcatch";
			HttpSender.post(url, content,
					batch, 30000);
		} catch (Exception e) {
			Logger.error(
					"TesetinCrashHandler",
					"Exception: " + e.toString());
		}
	}

	public void reportCrashSync(int crashType, String stackTrace, String extra) {
		// The do/while(true) runs once and serves as a block that break can leave. With no context
		// it reports that fact and returns at once. Otherwise it returns only after reported turns
		// true, polling every millisecond.
		do {
			if (context == null) {
				reportException(new Exception("mContext is null"));
				break;
			}
			CommonUtil.updateTime(null);

			CrashReporterThread reportThread = new CrashReporterThread(
					this, crashType, stackTrace, extra);
			reportThread.start();
			// wait until reported
			while (!reported) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					reportException(e);
				}
			}
			break;
		} while (true);
	}

	/**
	 * Starts the reporter thread and returns without waiting for it; a missing context or a set
	 * exceptionReported flag sends nothing.
	 */
	public void reportCrashAsync(int crashType, String stackTrace, String extra) {
		if (context == null) {
			return;
		}

		if (exceptionReported) {
			Logger.error("TesetinCrashHandler",
					"Exception info is reported");
			return;
		}

		CommonUtil.updateTime(null);

		ExceptionReporterThread crashReporter = new ExceptionReporterThread(this,
				crashType, stackTrace, extra);

		crashReporter.start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// A crash that comes after a report has already been made kills the process instead of
		// reporting again.
		if (reported) {
			Logger.error(
					"TesetinCrashHandler",
					"Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		String s = CommonUtil.getStackTrace(throwable);
		reportCrashSync(0, s, "");
		// Runs after the synchronous report finishes, so the default handler sees the crash only
		// once the report has been sent or saved.
		defaultHandler.uncaughtException(thread, throwable);
	}

}
