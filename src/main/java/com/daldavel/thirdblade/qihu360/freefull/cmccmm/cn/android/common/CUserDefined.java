/*
 * Static helpers for the app. They cache the screen size, open store URIs and web pages, check for
 * and launch installed packages, convert string encodings, start a background native unzip and
 * test the SIM operator code. Every helper that touches the system uses the static mainactivity
 * stored by the constructor, so an instance must be built before any of them is called. Only the
 * two web-view helpers hop to the UI thread; the rest run on the caller's thread.
 */
package com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.telephony.TelephonyManager;

import com.daldavel.wrapper.kernel.CWrapper;

import java.io.UnsupportedEncodingException;

public class CUserDefined extends CWrapper
{
	/**
	 * Stay 0 until SetScreenSize is called; the getters just return them.
	 */
	static int nScreenWidth = 0;
	static int nScreenHeight = 0;
	static String strMediaPath = null;
	static Activity mainactivity = null;

	public CUserDefined(Activity activity, GLSurfaceView glsvc)
	{
		// Static, so the most recently constructed instance decides which activity every helper
		// uses.
		mainactivity = activity;
	}
	
	public static int GetRealScreenWidth()
	{
		return nScreenWidth;
	}
	
	public static int GetRealScreenHeight()
	{
		return nScreenHeight;
	}
	
	public static void SetScreenSize(int nWidth, int nHeight)
	{
		nScreenWidth = nWidth;
		nScreenHeight = nHeight;
	}
	
	public static void ReviewInduce(String marketurl)
	{
		// Any URI string is accepted; startActivity throws ActivityNotFoundException if nothing
		// handles it.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(marketurl));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainactivity.startActivity(marketIntent);
	}
	
	/**
	 * Posted to the UI thread; isSendIDByPost false makes EventWebViewActivity load the URL with
	 * GET.
	 */
	public static void showWebView(final String url) {
		mainactivity.runOnUiThread(new Runnable () {
			@Override
			public void run () {
				Intent intent = new Intent(mainactivity.getApplicationContext(), EventWebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("isSendIDByPost", false);
				mainactivity.startActivity(intent);
			}
		});
		
	}	
	
	public static void showWebViewWithAppID(final String url, final String appID) {
		mainactivity.runOnUiThread(new Runnable () {
			@Override
			public void run () {
				Intent intent = new Intent(mainactivity.getApplicationContext(), EventWebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("isSendIDByPost", true);
				// For example, an appID of "42" gives the POST body "id=42", which
				// EventWebViewActivity sends to the URL.
				String postData = "id=" + appID;
				intent.putExtra("postData", postData);
				mainactivity.startActivity(intent);
			}
		});
	}	
	
	public static byte[] GetUtf8Bytes(String str)
	{
		// Stays null, and is returned, if the charset is unsupported; a null str throws
		// NullPointerException instead.
		byte[] byRet = null;
		try
		{
			byRet = str.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return byRet;
	}
	
	public static byte[] GetUtf16Bytes(byte[] buf)
	{
		byte[] byRet = null;
		try
		{
			// Decodes buf as UTF-8 and re-encodes it as CESU-8. Characters in the basic plane keep
			// the same bytes, while a 4-byte supplementary character becomes two 3-byte surrogate
			// sequences (6 bytes).
			byRet = (new String(buf, "UTF8")).getBytes("CESU-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return byRet;
	}
	
	public static int CheckInstallPackage(String packagename){
		try{
			// The name is lowercased before the lookup, so "Com.Example.App" checks
			// "com.example.app"; the result is 1 or 0, not a boolean.
			mainactivity.getPackageManager().getApplicationInfo(packagename.toLowerCase(), PackageManager.GET_META_DATA);
			return 1;
		}catch(PackageManager.NameNotFoundException e){
			return 0;
		}
	}
	
	public static void RunPackage(String packagename){
		// getLaunchIntentForPackage returns null for packages without a launcher activity or not
		// installed; nothing is run then.
		Intent LaunchIntent = mainactivity.getPackageManager().getLaunchIntentForPackage(packagename);
		if(LaunchIntent == null) return;
		LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launch goes through the application context, which startActivity requires to carry a
		// new-task flag.
		mainactivity.getApplicationContext().startActivity(LaunchIntent);
	}
	
	/**
	 * Each call starts a new thread and returns at once without waiting for the unzip.
	 */
	public static void RunResourceUnzipThread(){
		Thread ResourceUnzipThread = new Thread(){
			public void run(){
				nativeAndroidThreadUnzipResource();
			}
		};
		ResourceUnzipThread.start();
	}
	
	public static native void nativeAndroidThreadUnzipResource();
	
	/**
	 * An instance method, unlike the other helpers, though it still reads the static activity.
	 */
	public boolean IsChinaMobileUsim(){
		TelephonyManager telManager = (TelephonyManager)mainactivity.getSystemService(Context.TELEPHONY_SERVICE);
		String strOperator = telManager.getSimOperator();

        if(strOperator != null)
        {
            boolean bMatch = false;
            // True only for these four exact strings; every other operator value, and a null one,
            // gives false.
            if(strOperator.equals("46000") || strOperator.equals("46002") || strOperator.equals("46007") || strOperator.equals("898600"))
            {
                bMatch = true; //CHINA_MOBILE
            }
            else if(strOperator.equals("46001"))
            {
                bMatch = false; //CHINA_UNICOM
            }
            else if(strOperator.equals("46003"))
            {
                bMatch = false; // CHINA_TELECOM
            }
            else
            {
                bMatch = false; // 나머지
            }

            if(bMatch)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

		return false;
	}
}
