// Stand-in for Testin's common helpers: report time stamp and printed stack traces.
package com.testin.agent.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {
	static volatile long time; // last updateTime(), 0 if never; read by ReportHelper.createReport

	public static void updateTime(Context context) {
		time = System.currentTimeMillis();
	}

	public static String getStackTrace(Throwable t) {
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
