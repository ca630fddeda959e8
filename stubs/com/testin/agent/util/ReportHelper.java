// Stand-in for Testin's report helper: builds reports, their JSON upload content, and keeps them in ReportCache.
package com.testin.agent.util;

import android.content.Context;

import com.testin.agent.TestinAgent;
import com.testin.agent.base.Logger;
import com.testin.agent.data.CrashReport;
import com.testin.agent.data.ReportCache;

public class ReportHelper {

	// reportType: 10 crash, 11 exception
	public static CrashReport createReport(Context context, int crashType, int reportType,
			String title, String stackTrace, String extra) {
		long t = CommonUtil.time;
		return new CrashReport(String.valueOf(reportType), crashType, title, stackTrace, extra,
				TestinAgent.getUserInfo(), t != 0 ? t : System.currentTimeMillis());
	}

	public static String getSubmitContent(CrashReport report) {
		return report.toJson().toString();
	}

	public static String getExceptionContent(CrashReport report) {
		return report.toJson().toString();
	}

	public static void saveReport(Context context, CrashReport report) {
		try {
			new ReportCache(context).add(report);
		} catch (Exception e) {
			Logger.error("TestinReportHelper", "could not keep report: " + e);
		}
	}
}
