/*
 * Pairs are URL-encoded and joined into one body that the instance keeps, and posting does not
 * clear it, so a second post sends the same pairs again. The static post takes any text and
 * content type, writes it as UTF-8 and decodes the reply as UTF-8. Both throw IOException on a
 * network error or on any status other than 200.
 */
package com.example.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** A form-encoded POST: add the parameters, post, and read the answer. */
public class HttpForm {
	private final StringBuilder body = new StringBuilder();

	public void addParam(String name, String value) throws IOException {
		// The separator goes before every pair but the first, so "a" then "b" give a=..&b=..; a
		// null value is sent as an empty one.
		if (body.length() > 0) body.append('&');
		body.append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	public String post(String url) throws IOException {
		return post(url, body.toString(), "application/x-www-form-urlencoded");
	}

	/** Posts the given body and returns the answer's text; an answer other than 200 throws. */
	public static String post(String url, String text, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The connection waits at most 5 s to connect and 10 s for each read, so a silent
			// server fails instead of blocking the caller.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(text.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200)
				throw new IOException(url + ": " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The loop copies until read returns -1 at the end of the reply.
			for (int n; (n = in.read(buf)) > 0;) result.write(buf, 0, n);
			in.close();
			return result.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
