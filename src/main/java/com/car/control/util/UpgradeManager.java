/*
 * Waits for a download it listens to and, on success, posts an install prompt. Its OK button
 * launches the system package installer for CarAssist.apk in baseDir, but only when that file's
 * package name and signatures match the running app; otherwise the file is deleted. The instance
 * is made by init, read through getInstance and cleared by release. Dialogs are shown through a
 * Handler bound to the constructing thread's looper.
 */
package com.car.control.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.bcgogo.gszn.R;
import com.car.control.StorageDirs;

import java.io.File;
import java.util.Arrays;

public class UpgradeManager implements DownloadManager.DownloadListener
{
	private static UpgradeManager instance;
	private Context context;
	private Dialog installDialog;
	private Dialog latestDialog;
	/**
	 * Fixed to baseDir, whereas OnlineUpgradeManager points its own apkDir at cacheDir.
	 */
	private static final String apkDir = StorageDirs.baseDir;
	private Handler handler = new Handler();


	private UpgradeManager(Context context)
	{
		this.context = context;
		getCurrentVersionCode();
		AlertDialog.Builder installDialogBuilder = new AlertDialog.Builder(this.context);
		installDialogBuilder.setTitle(R.string.upgrade);
		installDialogBuilder.setMessage(R.string.install_message);
		installDialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String path = apkDir + "/CarAssist.apk";
						if (!isSignedLikeThisApp(path))
						{
							Log.w("CarSvc_UpgradeManager", "package signature mismatch: " + path);
							new File(path).delete();
							return;
						}
						// The installer gets a plain file URI; if the activity fails to start, the
						// exception is caught and logged.
						intent.setDataAndType(Uri.parse("file://" + path),
								"application/vnd.android.package-archive");
						try
						{
							UpgradeManager.this.context.startActivity(intent);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
		installDialogBuilder.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		this.installDialog = installDialogBuilder.create();
		AlertDialog.Builder latestDialogBuilder = new AlertDialog.Builder(this.context);
		latestDialogBuilder.setTitle(R.string.upgrade);
		latestDialogBuilder.setMessage(R.string.lastest_version);
		latestDialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		this.latestDialog = latestDialogBuilder.create();
	}

	private int getCurrentVersionCode()
	{
		int versionCode = 0;
		try
		{
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Applies the same rule as OnlineUpgradeManager: same package name, non-empty signatures,
	 * equal signature arrays, and false on any exception.
	 */
	private boolean isSignedLikeThisApp(String path)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (archive == null || !context.getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0)
			{
				return false;
			}
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, own.signatures);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static UpgradeManager getInstance()
	{
		return instance;
	}

	public static void init(Context context)
	{
		instance = new UpgradeManager(context);
	}

	/**
	 * Clears the instance and context but leaves any showing dialog as it is.
	 */
	public void release() {
		UpgradeManager.instance = null;
		this.context = null;
	}

	/**
	 * Only logs; this listener shows no progress.
	 */
	@Override
	public void onDownloadStart(DownloadTask task) {
		Log.i("CarSvc_UpgradeManager", "onDownloadStart");
	}

	/**
	 * A failed download is only logged, with no message to the user.
	 */
	@Override
	public void onDownloadEnd(DownloadTask task, boolean succeed) {
		Log.i("CarSvc_UpgradeManager", "onDownloadEnd:succeed = "
				+ succeed);
		if (succeed) {
			handler.post(new Runnable()
			{
				public void run()
				{
					installDialog.show();
				}
			});
		}
	}

	@Override
	public void onDownloadProgress(DownloadTask task, int progress) {
		Log.i("CarSvc_UpgradeManager", "onDownloadProgress:progress = "
			+ progress);
	}
}
