/*
 * Worker body for one download: it posts the start to the main thread, streams the URL into
 * dir/fileName.part while posting percent changes, then renames the part file to fileName and
 * posts the end with the outcome. The cancelled flag, set by DownloadManager from another thread,
 * stops the loop before the next read.
 */
package com.car.control.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads url into dir/fileName through a temporary name that is renamed on success, so a
 * cancelled or failed download leaves no file.
 */
public class DownloadTask implements Runnable
{
	private final String fileName;
	private final DownloadManager.DownloadListener listener;
	private final String url;
	private final String dir;
	/**
	 * volatile so the worker sees a cancel set on another thread.
	 */
	volatile boolean cancelled;

	public DownloadTask(String fileName, DownloadManager.DownloadListener listener, String url, String dir)
	{
		this.fileName = fileName;
		this.listener = listener;
		this.url = url;
		this.dir = dir;
	}

	@Override
	public void run()
	{
		post(new Runnable()
		{
			public void run()
			{
				listener.onDownloadStart(DownloadTask.this);
			}
		});
		File temp = new File(dir, fileName + ".part");
		// The rename runs only after a full download, by short-circuit.
		final boolean succeed = download(temp) && temp.renameTo(new File(dir, fileName));
		// After a successful rename the part file no longer exists; after a failure this removes
		// the partial data.
		temp.delete();
		post(new Runnable()
		{
			public void run()
			{
				listener.onDownloadEnd(DownloadTask.this, succeed);
			}
		});
	}

	private boolean download(File temp)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = HttpClient.open(url);
			if (conn == null)
				return false;
			// -1 when the server sends no length, which keeps progress at 0.
			long length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				int lastProgress = -1;
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					done += n;
					// For 200000 bytes, after 8192 bytes done*100/length is 4.
					final int progress = length > 0 ? (int) (done * 100 / length) : 0;
					// Posts only when the percent changes, so a large file posts about once per
					// percent.
					if (progress != lastProgress)
					{
						lastProgress = progress;
						post(new Runnable()
						{
							public void run()
							{
								listener.onDownloadProgress(DownloadTask.this, progress);
							}
						});
					}
				}
			}
			finally
			{
				in.close();
				out.close();
			}
			// A cancel during the last read still returns false.
			return !cancelled;
		}
		catch (IOException e)
		{
			Log.w("DownloadTask", "download of " + url + " failed", e);
			return false;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	private void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
