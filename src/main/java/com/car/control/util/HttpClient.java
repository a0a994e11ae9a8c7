/*
 * get spawns a thread that runs fetch and posts the body to the main looper, so the callback runs
 * exactly once, on the main thread, with null for any failure. open, shared with DownloadTask,
 * makes the request and hands back a connection only for a 2xx answer; fetch reads the whole body
 * into memory as UTF-8.
 */
package com.car.control.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs off the main thread and answers on the main thread. Connections follow the JVM's proxy
 * settings (http.proxyHost, http.proxyPort).
 */
public class HttpClient
{
	public interface HttpCallback
	{
		/**
		 * body is null on any failure or a non-2xx answer.
		 */
		void onHttpResponse(String body);
	}

	static final int TIMEOUT = 15000;
	private static final HttpClient instance = new HttpClient();

	public static HttpClient getInstance()
	{
		return instance;
	}

	/**
	 * Opens a GET and returns the connection once a 2xx answer has come, else null.
	 */
	static HttpURLConnection open(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// getResponseCode sends the request and waits for the status line.
		int code = conn.getResponseCode();
		// 204 / 100 is 2 and kept; 404 gives 4, so the connection is closed and null returned.
		if (code / 100 == 2)
			return conn;
		conn.disconnect();
		return null;
	}

	public void get(final String url, final HttpCallback callback)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final String body = fetch(url);
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						callback.onHttpResponse(body);
					}
				});
			}
		}).start();
	}

	private static String fetch(String url)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = open(url);
			if (conn == null)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			Log.w("HttpClient", "GET " + url + " failed", e);
			return null;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
