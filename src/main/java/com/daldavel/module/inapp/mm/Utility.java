package com.daldavel.module.inapp.mm;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The module's hidden strings; their values come from the manifest's meta-data, read through the
 * application context that DefaultBilling hands over.
 */
public class Utility {
	private static Context context = null;

	public static void setContext(Context _context) {
		context = _context;
	}

	/**
	 * 5: the log server, 6: the test log server; null for any other.
	 */
	public static String getString(int _index) {
		String name = (_index == 5) ? "MM_LOG_URL" : (_index == 6) ? "MM_TEST_LOG_URL" : null;
		if (name == null || context == null)	return null;
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
