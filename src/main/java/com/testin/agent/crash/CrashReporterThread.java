/*
 * Builds a crash report off the crashing thread and either sends or saves it, depending on the
 * configured send strategy. It then lets CrashHandler.reportCrashSync stop waiting by way of the
 * handler's reported flag.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashReport;
import com.testin.agent.util.ConfigUtil;
import com.testin.agent.util.ReportHelper;

class CrashReporterThread extends Thread {
	final CrashHandler handler;
	private final String stackTrace;
	private final int crashType;
	private final String extra;

	CrashReporterThread(CrashHandler handler, int crashType,
			String stackTrace, String extra) {
		this.handler = handler;
		this.crashType = crashType;
		this.stackTrace = stackTrace;
		this.extra = extra;

	}

	@Override
	public void run() {

		CrashReport report = ReportHelper.createReport(
				handler.context, crashType, 10, "",
				stackTrace, extra);

		int strategy = ConfigUtil.getSendStrategy(handler.context);
		
		// Strategy 0 sends at once, and sendReport sets reported itself. Strategy 1 saves and sets
		// reported in finally, even if saving fails. Any other value leaves reported unchanged.
		switch (strategy) {
		case 0: // send now
			handler.sendReport(report);
			break;
		case 1: // keep for a later upload
		{
			try {
				ReportHelper.saveReport(handler.context, report);
			} catch (Exception e) {
				CrashHandler.reportException(e);
			} finally {
				handler.reported = true;
			}
		}
			break;
		default:
			break;
		}

		// The thread was created without a Runnable, so Thread.run does nothing here.
		super.run();
	}

}
