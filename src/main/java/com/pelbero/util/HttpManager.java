package com.pelbero.util;

import com.pelbero.bean.PropBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpManager {

	/**
	 * Sends param as a form-encoded body and returns the response body.
	 */
	public String httpPost(String url, String param) throws Exception {

		HttpURLConnection conn = openConnection(url);

		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			try {
				os.write(param.getBytes(StandardCharsets.UTF_8));
			} finally {
				os.close();
			}
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Asks for url with param as its query string and returns the response body.
	 */
	public String httpGet(String url, String param) throws Exception {

		HttpURLConnection conn = openConnection(url + "?" + param);

		try {
			conn.setRequestMethod("GET");
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection openConnection(String url) throws Exception {

		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(PropBean.getConnectionTimeout());
		conn.setReadTimeout(PropBean.getReadTimeout());
		return conn;
	}

	// An HTTP error status makes getInputStream throw, so a failed call never returns a body.
	private String readBody(HttpURLConnection conn) throws Exception {

		InputStream is = null;

		try {
			is = conn.getInputStream();
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			if (is != null) { is.close(); }
		}
	}
}
