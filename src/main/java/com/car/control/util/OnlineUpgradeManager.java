/*
 * Checks a remote JSON version manifest, caches it in default shared preferences for 24 hours
 * unless forced, and offers to download and install a newer APK. checkUpdate either replays the
 * cached manifest or fetches a fresh one through HttpClient. If the offered versionCode is above
 * the installed one, showUpdateDialog shows either a download prompt or, when a new enough APK
 * already sits in apkDir, the install prompt. Downloads run through DownloadManager with this
 * object as listener, and its three callbacks drive the progress dialog and then the install
 * dialog, whose OK button calls installApk. A single instance is made by init and must exist
 * before getInstance or stopUpgrade are used; all dialog work is posted to a Handler bound to the
 * constructing thread's looper.
 */
package com.car.control.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bcgogo.gszn.R;
import com.car.control.CarControlApplication;
import com.car.control.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUpgradeManager implements DownloadManager.DownloadListener
{
	/**
	 * One manifest entry, filled either by parse or from the cached preference values in
	 * checkUpdate.
	 */
	static class VersionInfo
	{
		String versionName;
		int versionCode;
		String url;
		String changelog;
		String fileName;

		/**
		 * optString yields "" and optInt yields 0 for missing keys, so only text that is not a
		 * JSON object returns null. For example, "{}" gives versionCode 0, which checkUpdate never
		 * treats as newer, and fileName falls back to "CarAssist.apk".
		 */
		static VersionInfo parse(String json)
		{
			try
			{
				VersionInfo info = new VersionInfo();
				JSONObject jsonObj = new JSONObject(json);
				info.fileName = jsonObj.optString("name");
				if (info.fileName == null || info.fileName.equals(""))
					info.fileName = "CarAssist.apk";
				info.versionName = jsonObj.optString("versionname");
				info.versionCode = jsonObj.optInt("versioncode");
				info.url = jsonObj.optString("url");
				info.changelog = jsonObj.optString("changelog");
				return info;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public String toString()
		{
			return "[versionName = " + versionName + ", "
					+ "versionCode = " + versionCode + ", "
					+ "url = " + url + ", "
					+ "log = " + changelog + "]";
		}
	}

	/**
	 * Set by init and cleared by release, so getInstance returns null before init and after
	 * release.
	 */
	private static OnlineUpgradeManager instance;
	private Context context;

	/**
	 * Holds every dialog created here, including each one rebuilt by showUpdateDialog, so that
	 * release can dismiss whichever is still showing.
	 */
	private List<Dialog> dialogs = new ArrayList<>();
	private Dialog upgradeDialog;
	private Dialog latestDialog;
	private Dialog installDialog;
	private ProgressDialog progressDialog;
	/**
	 * The builders are kept because showUpdateDialog rebuilds these two dialogs with a message
	 * that names the offered version.
	 */
	private AlertDialog.Builder upgradeDialogBuilder;
	private AlertDialog.Builder installDialogBuilder;
	private static String apkDir = StorageDirs.baseDir;
	/**
	 * Read once at construction. It is 0 if the lookup failed, and then any manifest code of 1 or
	 * more counts as newer.
	 */
	private int currentVersionCode;
	private VersionInfo versionInfo;

	private Handler handler = new Handler();
	private DownloadTask downloadTask = null;
	/**
	 * True between onDownloadStart and onDownloadEnd; checkUpdate reopens the progress dialog
	 * instead of checking again while it holds.
	 */
	private boolean downloading = false;
	private boolean stopped = false;

	/**
	 * Dereferences instance, so init must have run. Setting stopped makes every later callback and
	 * HTTP reply on this instance return early.
	 */
	public static void stopUpgrade() {
		instance.stopped = true;
		if (instance.downloadTask != null) {
			DownloadManager.getInstance().cancel(instance.downloadTask);
		}
	}

	private OnlineUpgradeManager(Context context)
	{
		this.context = context;
		// apkDir is static. Every construction sets it to cacheDir, and both install paths read
		// it.
		OnlineUpgradeManager.apkDir = StorageDirs.cacheDir;
		currentVersionCode = getCurrentVersionCode();


		installDialogBuilder = new AlertDialog.Builder(this.context);
		installDialogBuilder.setTitle(R.string.upgrade);
		installDialogBuilder.setMessage(R.string.install_message);
		installDialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// From Android O, installing from unknown sources needs a per-app
						// permission, so a user without it is sent to the settings screen before
						// installApk runs.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if (!OnlineUpgradeManager.this.context.getPackageManager().canRequestPackageInstalls()) {
								// 弹出提示用户去设置
								openUnknownSourcesSettings();
							}
						}

						installApk();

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
		installDialog = installDialogBuilder.create();
		dialogs.add(installDialog);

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
		latestDialog = latestDialogBuilder.create();
		dialogs.add(latestDialog);

		upgradeDialogBuilder = new AlertDialog.Builder(this.context);
		upgradeDialogBuilder.setTitle(this.context.getString(R.string.tip_newversion_title));
		upgradeDialogBuilder.setMessage(this.context.getString(R.string.tip_newversion_message));
		upgradeDialogBuilder.setPositiveButton(
				this.context.getString(R.string.download_file),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Cancels any earlier task, so only one download at a time writes
						// CarAssist.apk.
						if (downloadTask != null) {
							DownloadManager.getInstance().cancel(downloadTask);
						}
						String url = versionInfo.url;
						Log.i("Car_OnlineUpgradeManage", "url = " + url);
						// The file name is fixed to the same CarAssist.apk that showUpdateDialog
						// and installApk read back from apkDir.
						downloadTask = new DownloadTask("CarAssist.apk",
								OnlineUpgradeManager.this, url, apkDir);
						DownloadManager.getInstance().start(downloadTask);

					}
				});
		upgradeDialogBuilder.setNeutralButton(
				this.context.getString(R.string.cancle_file),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		upgradeDialog = upgradeDialogBuilder.create();
		dialogs.add(upgradeDialog);

		progressDialog = new ProgressDialog(this.context);
		dialogs.add(progressDialog);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress values are passed straight to setProgress, so with a max of 100 a value of 50
		// fills half the bar.
		progressDialog.setMax(100);
		progressDialog.setTitle(this.context.getString(R.string.tip_newversion_downloading));
		progressDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				this.context.getString(R.string.cancel_download),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if (downloadTask != null)
							DownloadManager.getInstance().cancel(downloadTask);
					}
				});

		// This button only hides the dialog; the download goes on and downloading stays true, so a
		// later checkUpdate shows the dialog again.
		progressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				this.context.getString(R.string.tip_newversion_download_quiet),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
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

	public static OnlineUpgradeManager getInstance()
	{
		return instance;
	}

	/**
	 * Posted to the handler so the dialog is shown on the handler's thread, whichever thread
	 * calls.
	 */
	private void showLatestDialog() {
		handler.post(new Runnable() {
			public void run() {
				latestDialog.show();
			}
		});
	}

	private void openUnknownSourcesSettings() {
		try {
			// The package URI opens this app's own entry in the unknown-sources settings screen.
			Uri packageUri = Uri.parse("package:" + context.getPackageName());
			Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri);
			((Activity)context).startActivityForResult(intent, 10086);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets stopped so that callbacks still in flight exit early, and clears instance so
	 * getInstance returns null until init runs again.
	 */
	public void release() {
		stopped = true;
		context = null;
		instance = null;
		for (Dialog dialog : dialogs) {
			if (dialog == null) continue;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public static void init(Context context)
	{
		instance = new OnlineUpgradeManager(context);
	}

	@Override
	public void onDownloadStart(DownloadTask task)
	{
		Log.i("Car_OnlineUpgradeManage", "onDownloadStart");
		// Once stopUpgrade or release sets stopped, it is never cleared on this instance, so all
		// later callbacks are ignored. A new init starts with it false.
		if (stopped) return;
		downloading = true;
		handler.post(new Runnable()
		{
			public void run()
			{
				progressDialog.setProgress(0);
				progressDialog.show();
			}
		});
	}

	@Override
	public void onDownloadEnd(DownloadTask task, final boolean succeed)
	{
		Log.i("Car_OnlineUpgradeManage", "onDownloadEnd:succeed = "
				+ succeed);
		// Cleared before the stopped check, so even a stopped instance stops reporting an active
		// download.
		downloading = false;
		if (stopped) return;
		// With the task cleared, a later stopUpgrade or new download has nothing left to cancel.
		downloadTask = null;
		handler.post(new Runnable()
		{
			public void run()
			{
				progressDialog.dismiss();
			}
		});
		if (succeed)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					installDialog.show();
				}
			});
		}
		else
		{
			Toast.makeText(context, context.getString(R.string.tip_newversion_download_fail), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onDownloadProgress(DownloadTask task, final int progress)
	{
		Log.i("Car_OnlineUpgradeManage", "onDownloadProgress:progress = "
				+ progress);
		if (stopped) return;
		handler.post(new Runnable()
		{
			public void run()
			{
				progressDialog.setProgress(progress);
			}
		});
	}

	public void checkUpdate(final boolean showLatest,
							final boolean force)
	{
		// While a download runs, the progress dialog is shown again instead of starting a new
		// check.
		if (downloading)
		{
			progressDialog.show();
			return;

		}
		final String url = "http://downloads.example/upgrade/GSZN.txt";
		// now serves both the 24-hour window check and the query string appended to the URL, which
		// makes each request URL distinct.
		long now = new Date().getTime();
		if (!force)
		{
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(CarControlApplication.getInstance());
			long lastCheckTime = preferences.getLong("last_check_time", 0);
			// The window is 86,400,000 ms, so after a check at time T, every unforced call before
			// T + 86,400,000 replays the cached values.
			if (now < lastCheckTime + 24 * 3600 * 1000)
			{
				VersionInfo info = new VersionInfo();
				info.versionName = preferences.getString("last_version_name", "");
				info.versionCode = preferences.getInt("last_version_code", 0);
				info.url = preferences.getString("last_url", "");
				info.changelog = preferences.getString("last_changelog", "");
				// Any empty cached field, or a code not above the installed one, means there is
				// nothing to offer. For example, with a cached 12 and an installed 12, only the
				// "latest" dialog appears, and only if showLatest is set.
				if (info.versionName.equals("") ||
						info.versionCode == 0 ||
						info.url.equals("") ||
						info.changelog.equals("") ||
						info.versionCode <= currentVersionCode)
				{
					if (showLatest)
					{
						showLatestDialog();
					}
					return;

				}
				versionInfo = info;
				showUpdateDialog(info);
				return;
			}
		}
		// Reached when force is set or the 24-hour window has run out.
		HttpClient httpClient = HttpClient.getInstance();
		httpClient.get(url + "?" + now, new HttpClient.HttpCallback()
		{
			@Override
			public void onHttpResponse(String result) {
				Log.i("Car_OnlineUpgradeManage", "result = " + result);
				if (stopped) return;
				if (result == null)
				{
					if (showLatest)
						showLatestDialog();
					return;
				}

				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(CarControlApplication.getInstance());

				SharedPreferences.Editor prefeEditor = preferences.edit();
				// The check time is stored before parsing, so an unparseable reply still
				// suppresses unforced checks for 24 hours, while a null result does not.
				prefeEditor.putLong("last_check_time", new Date().getTime());
				prefeEditor.commit();

				VersionInfo info = VersionInfo.parse(result);
				Log.i("Car_OnlineUpgradeManage", "info = " + info);
				if (info != null)
				{
					// All four fields are cached, which the replay in the window branch needs to
					// rebuild a VersionInfo.
					prefeEditor = preferences.edit();
					prefeEditor.putString("last_version_name", info.versionName);
					prefeEditor.putInt("last_version_code", info.versionCode);
					prefeEditor.putString("last_url", info.url);
					prefeEditor.putString("last_changelog", info.changelog);
					prefeEditor.commit();

					if (info.versionCode > currentVersionCode)
					{
						versionInfo = info;
						showUpdateDialog(info);
					}
					else
					{
						if (showLatest)
							showLatestDialog();
					}
				}
				else
				{
					if (showLatest)
						showLatestDialog();
				}

			}
		});
	}

	/**
	 * Asks to download when no APK is stored or the stored one is older than the offer; otherwise
	 * it goes straight to the install prompt. With an offer of 15, a stored file at 15 gets the
	 * install dialog and a stored file at 14 gets the download dialog.
	 */
	private void showUpdateDialog(final VersionInfo info)
	{
		Log.i("Car_OnlineUpgradeManage", "upgradeAPK");
		String filePath = apkDir + "/CarAssist.apk";
		File apkFile = new File(filePath);
		if (!apkFile.exists() || ApkUtils.getVersionCode(context, filePath) < info.versionCode)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// A changed builder does not affect dialogs it has already created, so a new
					// dialog is made here and added to dialogs for release.
					upgradeDialogBuilder
							.setMessage(context
									.getString(R.string.tip_newversion_message)
									+ "\n\n"
									+ info.versionName
									+ context
									.getString(R.string.msg_upgrade_loginfo)
									+ "\n"
									+ info.changelog + "\n");
					upgradeDialog = upgradeDialogBuilder.create();
					dialogs.add(upgradeDialog);
					upgradeDialog.show();
				}
			});
		}
		else
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					installDialogBuilder.setMessage(
							context.getString(R.string.install_message)
									+ "\n\n"
									+ info.versionName
									+ context
									.getString(R.string.msg_upgrade_loginfo)
									+ "\n"
									+ info.changelog + "\n");
					installDialog = installDialogBuilder.create();
					dialogs.add(installDialog);
					installDialog.show();
				}
			});
		}
	}

	public void installApk() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			String path = apkDir + "/CarAssist.apk";
			if (!isSignedLikeThisApp(path)) {
				Log.w("Car_OnlineUpgradeManage", "package signature mismatch: " + path);
				new File(path).delete();
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri apkUrl = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUrl, "application/vnd.android.package-archive");
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only if the archive parses, has this app's package name and non-empty
	 * signatures, and its whole signature array equals the installed app's. Any exception gives
	 * false.
	 */
	private boolean isSignedLikeThisApp(String path) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (archive == null || !context.getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
