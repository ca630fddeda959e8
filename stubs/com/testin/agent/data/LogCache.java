// Stand-in for Testin's breadcrumb cache: JSON array of strings in SharedPreferences "testin_logs", key "logs".
package com.testin.agent.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.testin.agent.base.Logger;
import com.testin.agent.model.ReportLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LogCache {
	private static final String PREFS = "testin_logs";
	private static final String KEY = "logs";
	private final SharedPreferences prefs;
	// breadcrumbs handed out by getLogs()/getCachedLog(), forgotten once sent
	private final List<String> taken = new ArrayList<String>();

	public LogCache(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void add(String crumb) {
		synchronized (LogCache.class) {
			save(load().put(crumb));
		}
	}

	public List<ReportLog> getLogs() {
		ReportLog log = getCachedLog();
		return log == null ? Collections.<ReportLog>emptyList() : Collections.singletonList(log);
	}

	public ReportLog getCachedLog() {
		JSONArray all;
		synchronized (LogCache.class) {
			all = load();
		}
		taken.clear();
		for (int i = 0; i < all.length(); i++)
			taken.add(all.optString(i));
		if (taken.isEmpty())
			return null;
		ReportLog log = new ReportLog();
		log.setType("breadcrumb");
		log.setContent(all.toString());
		return log;
	}

	public void onUploadSuccess() {
		markSent(-1);
	}

	public void onUploadFailure() {
		markUnsent(-1);
	}

	// -1: all handed-out breadcrumbs were sent; otherwise the one at that index
	public void markSent(int index) {
		List<String> sent = new ArrayList<String>();
		if (index < 0)
			sent.addAll(taken);
		else if (index < taken.size())
			sent.add(taken.get(index));
		synchronized (LogCache.class) {
			JSONArray all = load(), left = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				String s = all.optString(i);
				if (!sent.remove(s))
					left.put(s);
			}
			save(left);
		}
		taken.clear();
	}

	public void markUnsent(int index) {
		taken.clear();
	}

	private JSONArray load() {
		try {
			return new JSONArray(prefs.getString(KEY, "[]"));
		} catch (JSONException e) {
			Logger.error("TestinLogCache", "dropping unreadable breadcrumbs: " + e);
			return new JSONArray();
		}
	}

	private void save(JSONArray all) {
		prefs.edit().putString(KEY, all.toString()).commit();
	}
}
