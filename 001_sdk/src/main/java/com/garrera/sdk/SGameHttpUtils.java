package com.garrera.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts the plugin's parameters to the sign, token and unified-order servers and returns the
 * reply body, or "" when the call fails.
 */
public class SGameHttpUtils {
	private static final String TAG = "SGameHttpUtils";
	private static SGameHttpUtils instance;

	public static synchronized SGameHttpUtils getInstance() {
		if (instance == null) {
			instance = new SGameHttpUtils();
		}
		return instance;
	}

	/** Posts the map as a form. */
	public String httpPost(String url, Map<String, String> params) {
		return post(url, formBody(params), "application/x-www-form-urlencoded", "UTF-8");
	}

	/** Posts the map over HTTPS as a form. */
	public String httpPostSSL(String url, Map<String, String> params) {
		if (!url.startsWith("https:")) {
			return "";
		}
		return httpPost(url, params);
	}

	/**
	 * Posts the map as WeChat's &lt;xml&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/xml&gt;, declared in the given charset.
	 * Values come already encoded as ISO8859-1 strings of their bytes (as WXPrepareOrder signs them),
	 * so the body is written byte for byte; &amp;, &lt; and &gt; are escaped so the server reads back
	 * the signed value.
	 */
	public String httpPostXML(String url, Map<String, String> params, String charset) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append('<').append(e.getKey()).append('>')
					.append(e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(e.getKey()).append('>');
		}
		sb.append("</xml>");
		return post(url, sb.toString(), "text/xml; charset=" + charset, "ISO8859-1");
	}

	private static String formBody(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(TAG, "formBody", e);
		}
		return sb.toString();
	}

	private static String post(String url, String body, String contentType, String bodyCharset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(bodyCharset));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "post " + url, e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
