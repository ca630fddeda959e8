// Stand-in for Testin's exception reporter: CrashReporterThread's twin for caught exceptions (report type 11).
package com.testin.agent.crash;

import com.testin.agent.data.CrashReport;
import com.testin.agent.util.ConfigUtil;
import com.testin.agent.util.ReportHelper;

class ExceptionReporterThread extends Thread {
	final CrashHandler handler;
	private final int crashType;
	private final String stackTrace;
	private final String extra;

	ExceptionReporterThread(CrashHandler handler, int crashType,
			String stackTrace, String extra) {
		this.handler = handler;
		this.crashType = crashType;
		this.stackTrace = stackTrace;
		this.extra = extra;
	}

	@Override
	public void run() {
		try {
			CrashReport report = ReportHelper.createReport(
					handler.context, crashType, 11, "", stackTrace, extra);
			switch (ConfigUtil.getSendStrategy(handler.context)) {
			case 0: // send now
				handler.sendReport(report);
				break;
			case 1: // keep for a later upload
				ReportHelper.saveReport(handler.context, report);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			handler.exceptionReported = true;
		}
	}
}
