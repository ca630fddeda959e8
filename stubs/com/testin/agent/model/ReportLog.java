// Stand-in for Testin's upload item: one {"type":..., "content":...} entry of a batch.
package com.testin.agent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLog {
	private String type = "";
	private String content = "";

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("type", type);
			o.put("content", content);
		} catch (JSONException e) {
			// keys are non-null: cannot happen
		}
		return o;
	}
}
