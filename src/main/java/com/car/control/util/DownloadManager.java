/*
 * Thin singleton that starts each DownloadTask on a fresh thread and cancels by raising the task's
 * flag.
 */
package com.car.control.util;

/**
 * Runs each download on a worker thread of its own.
 */
public class DownloadManager
{
	/**
	 * Called on the main thread.
	 */
	public interface DownloadListener
	{
		void onDownloadStart(DownloadTask task);

		//progress in percent, 0 to 100
		void onDownloadProgress(DownloadTask task, int progress);

		//a cancelled or failed task ends with succeed = false
		void onDownloadEnd(DownloadTask task, boolean succeed);
	}

	private static final DownloadManager instance = new DownloadManager();

	public static DownloadManager getInstance()
	{
		return instance;
	}

	public void start(DownloadTask task)
	{
		// No queue or limit: each call starts another thread.
		new Thread(task, "DownloadTask").start();
	}

	public void cancel(DownloadTask task)
	{
		// The task notices only between reads, then ends with succeed false.
		task.cancelled = true;
	}
}
