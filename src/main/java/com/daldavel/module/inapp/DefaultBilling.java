/*
 * Base class for the billing modules. Each public entry passes straight through to a protected
 * iap* method that a subclass implements, and the outcome comes back through resultPostInApp or
 * resultPostLicense. Those two send each result to the Java InAppCallback when one is set, and
 * otherwise to the static native method along with the stored reference. Subclasses also get
 * helpers: a network check, a JSON POST, a SHA-256 hex hash and two device ids. A callback set at
 * initialize stays until uninitialize clears it, but uninitialize leaves the license callback in
 * place.
 */
package com.daldavel.module.inapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.daldavel.module.crypto.Crypt;
import com.daldavel.module.inapp.mm.Utility;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

/**
 * Base of the billing modules. The engine calls the public entries with a callback reference for
 * native code; a Java caller gives an InAppCallback instead, which then takes the results.
 */
public abstract class DefaultBilling {
	protected static Logger logger = LoggerGroup.createLogger("InApp");

	protected Activity activity = null;
	protected String VERSION = null;
	protected boolean autoVerify = false;
	/**
	 * This class never writes CallBackRef. initialize(int) passes the reference to iapInitialize,
	 * and resultPostInApp sends whatever is stored here, which stays 0 until a subclass sets it.
	 */
	protected int CallBackRef = 0;
	/**
	 * Set only by authorizeLicense(int), just before the license check starts.
	 */
	protected int LicenseCallbackRef = 0;
	/**
	 * When this is non-null, it receives every in-app result and native code receives none.
	 */
	protected InAppCallback callback = null;
	protected InAppCallback licenseCallback = null;
	protected String appid = "";
	protected String c2sAppID = null;
	protected boolean useDialog = false;
	protected boolean isUseTestServer = false;

	public DefaultBilling(Activity _activity) {
		activity = _activity;
		// Utility gets the application context here, so its manifest lookups work once any billing
		// module has been constructed.
		Utility.setContext(activity.getApplicationContext());
	}

	/**
	 * The native receivers. Each one is called only when no Java callback is set for its kind of
	 * result.
	 */
	public static native void jniResultPostInApp(int _cbRef, int _state, String _pid, int _quantity, String _hubuid, String _orderKey, Object _value);
	public static native void jniResultPostLicense(int _cbRef, int _result, String _message);

	protected abstract int iapInitialize(String[] _pids, String _appid, boolean _autoVerify, int cbRef);
	protected abstract void iapUninitialize();
	protected abstract void iapStoreStart();
	protected abstract void iapStoreEnd();
	protected abstract void iapAuthorizeLicense();
	protected abstract void iapRestoreItem(String hubuid);
	protected abstract void iapBuyItem(String pid, int quantity, String hubuid, String orderKey);
	protected abstract void iapBuyFinish();
	protected abstract void pause();
	protected abstract void resume();

	public int initialize(String[] _pids, String _appid, boolean _autoVerify, int _cbRef) {
		return iapInitialize(_pids, _appid, _autoVerify, _cbRef);
	}

	public int initialize(String[] _pids, String _appid, boolean _autoVerify, InAppCallback _callback) {
		// The callback is stored before iapInitialize runs, and 0 goes out as the native
		// reference, so a result posted during initialization already reaches the callback.
		callback = _callback;
		return iapInitialize(_pids, _appid, _autoVerify, 0);
	}

	public void uninitialize() {
		iapUninitialize();
		// Only the in-app callback is cleared. A licenseCallback set earlier stays and keeps
		// taking license results.
		callback = null;
	}

	public void storeStart() {	iapStoreStart();	}
	public void storeEnd() {	iapStoreEnd();	}

	/**
	 * The two authorizeLicense forms set different fields and never clear each other's. Once
	 * licenseCallback is set, it wins over LicenseCallbackRef.
	 */
	public void authorizeLicense(int _cbRef) {
		LicenseCallbackRef = _cbRef;
		iapAuthorizeLicense();
	}

	public void authorizeLicense(InAppCallback _callback) {
		licenseCallback = _callback;
		iapAuthorizeLicense();
	}

	public void restoreItem(String _hubuid) {	iapRestoreItem(_hubuid);	}
	public void buyItem(String _pid, int _quantity, String _hubuid, String _orderKey) {	iapBuyItem(_pid, _quantity, _hubuid, _orderKey);	}
	public void buyFinish() {	iapBuyFinish();	}
	public void onPause() {	pause();	}
	public void onResume() {	resume();	}

	public void setAppIdForIdentity(String _appIdForIdentity) {	c2sAppID = _appIdForIdentity;	}
	public void setUseDialog(boolean _useDialog) {	useDialog = _useDialog;	}
	public void setUseTestServer(boolean _isUseTestServer) {	isUseTestServer = _isUseTestServer;	}

	protected static void LogI(String msg) {
		if (logger.isLogged())	Log.i(logger.getTag(), msg);
	}

	protected boolean checkNetworkState() {
		ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, and that counts as offline.
		return info != null && info.isConnected();
	}

	protected void resultPostInApp(int _state, String _pid, int _quantity, String _hubuid, String _orderKey, Object _value) {
		LogI("resultPostInApp : " + _state + ", " + _pid);
		// The Java callback takes priority. Native code gets the result, tagged with CallBackRef,
		// only when callback is null.
		if (callback != null)	callback.onResultInApp(_state, _pid, _quantity, _hubuid, _orderKey, _value);
		else	jniResultPostInApp(CallBackRef, _state, _pid, _quantity, _hubuid, _orderKey, _value);
	}

	protected void resultPostLicense(int _result, String _message) {
		LogI("resultPostLicense : " + _result + ", " + _message);
		if (licenseCallback != null)	licenseCallback.onResultLicense(_result, _message);
		else	jniResultPostLicense(LicenseCallbackRef, _result, _message);
	}

	/**
	 * Posts the JSON to the URL; the answer's body, or null when there is none.
	 */
	protected String sendToServer(String _json, String _url) {
		// Null covers several failures: a bad URL, a connection error, a connect or read timeout
		// after 10 seconds, and any status other than 200. The caller cannot tell these cases
		// apart.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(_url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			// The body is the JSON's UTF-8 bytes, matching the charset named in Content-Type. A
			// null JSON gives null bytes, the write throws, and that also ends in null.
			out.write(Crypt.str2byt(_json));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)	return null;
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// disconnect runs on every path, including the early return for a non-200 status.
			if (connection != null)	connection.disconnect();
		}
	}

	/**
	 * Returns the lower-case hex SHA-256 of the UTF-8 text, always 64 characters; for example,
	 * "abc" gives ba7816bf...15ad. A null input makes digest throw, and the catch returns null.
	 */
	protected String makeHash(String _data) {
		try {
			return Crypt.byteArrayToHex(MessageDigest.getInstance("SHA-256").digest(Crypt.str2byt(_data)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected String GetMACAddress() {
		WifiManager manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		// Null when WifiManager has no connection info.
		return (info == null) ? null : info.getMacAddress();
	}

	protected String GetUDID() {
		// Read through the activity's content resolver, so the value is whatever Settings.Secure
		// holds for this device.
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
