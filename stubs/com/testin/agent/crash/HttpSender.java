// Stand-in for Testin's HTTP client: POSTs a JSON payload, returns the body or "" on any failure.
package com.testin.agent.crash;

import com.testin.agent.base.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpSender {

	public static String post(String url, String payload, String batch, int timeoutMs) {
		HttpURLConnection conn = null;
		try {
			String full = url + (url.indexOf('?') < 0 ? "?" : "&") + "batch=" + URLEncoder.encode(batch, "UTF-8");
			byte[] body = (payload == null ? "" : payload).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(full).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				Logger.error("TestinHttpSender", "HTTP " + code + " from " + full);
				return "";
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1;)
					buf.write(b, 0, n);
				return buf.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.error("TestinHttpSender", "post failed: " + e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
