/*
 * Reads versionCode from an APK file on disk through the PackageManager without installing it; 0
 * stands for unreadable.
 */
package com.car.control.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ApkUtils
{
	/**
	 * The archive's versionCode, 0 when the PackageManager can't read it.
	 */
	public static int getVersionCode(Context context, String path)
	{
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
		return info == null ? 0 : info.versionCode;
	}
}
