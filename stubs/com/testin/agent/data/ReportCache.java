// Stand-in for Testin's report cache: reports kept as a JSON array in SharedPreferences "testin_reports", key "reports".
package com.testin.agent.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.testin.agent.base.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCache {
	private static final String PREFS = "testin_reports";
	private static final String KEY = "reports";
	private final SharedPreferences prefs;
	// JSON text of what getReports()/getExceptions() handed out, removed once uploaded
	private final List<String> taken = new ArrayList<String>();

	public ReportCache(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void add(CrashReport report) {
		synchronized (ReportCache.class) {
			JSONArray all = load();
			all.put(report.toJson());
			save(all);
		}
	}

	public List<CrashReport> getReports() {
		return take(null);
	}

	public List<CrashReport> getExceptions() {
		return take("11");
	}

	public void onReportsUploaded() {
		removeTaken();
	}

	public void onReportsUploadFailed() {
		taken.clear();
	}

	public void onExceptionsUploaded() {
		removeTaken();
	}

	public void onExceptionsUploadFailed() {
		taken.clear();
	}

	private List<CrashReport> take(String type) {
		List<CrashReport> out = new ArrayList<CrashReport>();
		taken.clear();
		synchronized (ReportCache.class) {
			JSONArray all = load();
			for (int i = 0; i < all.length(); i++) {
				JSONObject o = all.optJSONObject(i);
				if (o == null)
					continue;
				CrashReport r = CrashReport.fromJson(o);
				if (type == null || type.equals(r.getType())) {
					out.add(r);
					taken.add(o.toString());
				}
			}
		}
		return out;
	}

	// Removes one kept entry per taken one, so reports added meanwhile survive.
	private void removeTaken() {
		synchronized (ReportCache.class) {
			JSONArray all = load(), left = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				Object o = all.opt(i);
				if (!(o instanceof JSONObject) || !taken.remove(o.toString()))
					left.put(o);
			}
			save(left);
		}
		taken.clear();
	}

	private JSONArray load() {
		try {
			return new JSONArray(prefs.getString(KEY, "[]"));
		} catch (JSONException e) {
			Logger.error("TestinReportCache", "dropping unreadable cache: " + e);
			return new JSONArray();
		}
	}

	private void save(JSONArray all) {
		prefs.edit().putString(KEY, all.toString()).commit();
	}
}
