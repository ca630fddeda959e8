// Stand-in for Testin's report model: one crash ("10") or exception ("11") report and its JSON form.
package com.testin.agent.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport {
	private final String type;
	private final int crashType;
	private final String title;
	private final String stackTrace;
	private final String extra;
	private final String userInfo;
	private final long time;

	public CrashReport(String type, int crashType, String title, String stackTrace,
			String extra, String userInfo, long time) {
		this.type = nz(type);
		this.crashType = crashType;
		this.title = nz(title);
		this.stackTrace = nz(stackTrace);
		this.extra = nz(extra);
		this.userInfo = nz(userInfo);
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("type", type);
			o.put("crashType", crashType);
			o.put("title", title);
			o.put("et", stackTrace);
			o.put("extra", extra);
			o.put("userInfo", userInfo);
			o.put("time", time);
		} catch (JSONException e) {
			// keys are non-null and values finite: cannot happen
		}
		return o;
	}

	static CrashReport fromJson(JSONObject o) {
		return new CrashReport(o.optString("type"), o.optInt("crashType"), o.optString("title"),
				o.optString("et"), o.optString("extra"), o.optString("userInfo"), o.optLong("time"));
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
