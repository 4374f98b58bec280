/*
 * Connects the host's in-app billing flow to the mm.purchasesdk library and stores each purchase
 * outcome in a local BillingDatabase before reporting it. A buy request fills a shared Bundle and
 * goes to the inner MMBillingView. Its SDK callbacks write one purchase row and then, through
 * showDialog, start processPurchasedData on a background thread, which reads the first pending row
 * and calls resultPostInApp with a status code. Successful purchases stay stored until
 * iapBuyFinish turns the row into a JSON log entry and deletes it, while error rows are queued as
 * logs at once. sendLog posts queued entries to a server on its own thread, and the SDK must
 * report init code 100 before orders are placed.
 */
package com.daldavel.module.inapp.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state below is static, so every instance shares one dialog, one pair of worker threads, one
 * view and one request Bundle; creating another instance replaces the view.
 */
public class MMBilling extends DefaultBilling {
	/**
	 * Holds only the most recently shown dialog; ProgressDialogDismiss closes that one.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Each thread field holds the last worker started; a new worker starts only once the previous
	 * one has finished.
	 */
	private static Thread sendThread = null;
	private static Thread logThread = null;
	private static MMBillingView billingView = null;
	/**
	 * Created in iapInitialize; iapBuyItem writes into it and hands it to the view, so
	 * initialization must come first.
	 */
	private static Bundle billingData = null;

    /**
     * Builds the view at once so the SDK version can be logged; the SDK itself is not set up until
     * iapInitialize.
     */
    public MMBilling(Activity _activity) {
		super(_activity);
        VERSION = "2.7.7";
		billingView = new MMBillingView(_activity);
		LogI("SDK Version : " + billingView.getSDKVersion());
	}
	
	@Override
	protected int iapInitialize(String[] _pids, String _appid, boolean _autoVerify, int cbRef) {
		LogI("initialize");
		autoVerify = _autoVerify;
        CallBackRef = cbRef;
		billingData = new Bundle();
		try {
			// _appid holds "appid|appkey"
			StringTokenizer tokens = new StringTokenizer(_appid, "|");
			// For example "abc|k1" gives appid "abc" and appkey "k1"; a value without a second
			// token makes nextToken throw, the catch clears appid and 0 is returned, and tokens
			// after the second are ignored.
			appid = tokens.nextToken();
			String appkey = tokens.nextToken();
			LogI("appid : " + appid);
			// Init runs asynchronously, so returning 1 only means the request was posted;
			// isInitialized stays false until onInitFinish reports 100.
			billingView.initializeView(appid, appkey);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			appid = "";
			return 0;
		}
	}
	
	@Override 
	protected void iapUninitialize() {
		LogI("uninitialize");
        // Clears the callback references and the static state set up by the constructor and
        // iapInitialize.
        CallBackRef = 0;
        LicenseCallbackRef = 0;
        licenseCallback = null;
		appid = "";
		billingView = null;
		billingData = null;
	}

	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");
        // Pending purchase rows take priority: when any exist they are processed and the log queue
        // waits; logs are sent here only when no purchase row is pending.
        BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		String[][] logData = db.getLogData();
		db.close();
		if (purchasedData != null && purchasedData.length > 0) {
			processPurchasedData();
		}
		else if (logData != null && logData.length > 0) {
			sendLog();
		}
	}

	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");
		// Flushes queued log entries only; purchase rows are left for the next store start or buy.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] logData = db.getLogData();
		db.close();
		if (logData != null && logData.length > 0) {
			sendLog();
		}
	}

	@Override
	protected void iapAuthorizeLicense() {
		LogI("AuthorizeLicense");
		// A license result is reported only when SDK init has not succeeded; see authorizeLicense.
		billingView.authorizeLicense();
	}
	
	@Override 
	protected void iapRestoreItem(String hubuid) {
		LogI("RestoreItem");
	}

	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String hubuid, final String orderKey) {
		LogI("BuyItem");
		// Without network nothing happens and no callback is sent.
		if (checkNetworkState()) {
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = db.getPurchaseData();
			db.close();
			// An unfinished row from an earlier purchase blocks this one: the user is told to
			// retry and the old row is resolved instead, so the requested pid is not ordered in
			// this call.
			if (purchasedData != null && purchasedData.length > 0) {
				LogI("Found previous progress.");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Found previous progress. Please try again later.", Toast.LENGTH_LONG).show();
					}
				});
				processPurchasedData();
			}
			else {
				try {
					ProgressDialogShow();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Quantity is stored twice: the view reads intQuantity to choose the
							// order overload, while setDB stores the String form in the purchase
							// row.
							billingData.putString("pid", pid);
							billingData.putInt("intQuantity", quantity);
							billingData.putString("quantity", String.valueOf(quantity));
							billingData.putString("hubuid", hubuid);
							billingData.putString("orderKey", orderKey);
							billingView.requestPurchaseItem(billingData);
						}
					});
				}
				finally {
					ProgressDialogDismiss();
				}
			}
		}
	}
	
	@Override 
	protected void iapBuyFinish() {
		LogI("BuyFinish, Send Log");
		// Called after the host has handled a success: turns the first pending row into a type-2
		// log entry keyed by makeHash of its JSON, deletes the row and starts sendLog. Without
		// this call the row stays and is reported again on the next store start or buy.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		try {
			if (purchasedData != null && purchasedData.length > 0) {
				String logData = strPostDataBuilder(2, purchasedData[0]);
				db.updateLogData(makeHash(logData), logData);
				db.deletePurchase(purchasedData[0][0]);
				db.close();
				sendLog();
			}
		}
		finally {
			db.close();
		}
	}

	@Override
	protected void pause() { 
		LogI("pause"); 
	}

	@Override 
	protected void resume() {
		LogI("resume");
	}

	private void processPurchasedData() {
		LogI("processPurchasedData");
		// A call made while the previous worker is still running starts nothing; rows written
		// meanwhile are picked up by a later call.
		if (sendThread == null || !sendThread.isAlive()) {
			sendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try {
						ProgressDialogShow();
						int result = 0;
						String[][] purchasedData = db.getPurchaseData();
						if (purchasedData != null && purchasedData.length > 0) {
							LogI("processPurchasedData - autoVerify : " + autoVerify);
							// Every row is logged, but only row 0 is acted on per run. Columns as
							// this file uses them: 0 row key, 1 pid, 2 quantity, 3 hubuid (sent as
							// uid), 5 result name, 6 order id, 7 error code, 8 error message, 9
							// timestamp.
							for (int y=0; y<purchasedData.length; y++) {
								LogI("purchasedData[" + y + "][0] : " + purchasedData[y][0]);
								LogI("purchasedData[" + y + "][1] : " + purchasedData[y][1]);
								LogI("purchasedData[" + y + "][2] : " + purchasedData[y][2]);
								LogI("purchasedData[" + y + "][3] : " + purchasedData[y][3]);
								LogI("purchasedData[" + y + "][4] : " + purchasedData[y][4]);
								LogI("purchasedData[" + y + "][5] : " + purchasedData[y][5]);
								LogI("purchasedData[" + y + "][6] : " + purchasedData[y][6]);
								LogI("purchasedData[" + y + "][7] : " + purchasedData[y][7]);
								LogI("purchasedData[" + y + "][8] : " + purchasedData[y][8]);
								LogI("purchasedData[" + y + "][9] : " + purchasedData[y][9]);
								LogI("purchasedData[" + y + "][10] : " + purchasedData[y][10]);
							}
							// compareTo == 0 means an exact match on the result name;
							// Integer.valueOf on column 2 throws if the stored quantity is not
							// numeric.
							if (0 == "onResultPurchase".compareTo(purchasedData[0][5])) {
								LogI("onResultPurchase");
								// Status 2 paths leave the row in place for iapBuyFinish; case 1
								// deletes it before reporting failure, while case 2 and default
								// keep it so it is seen again.
								if (autoVerify) {
									switch (result) {
										case 0:
											db.close();
											ProgressDialogDismiss();
											resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
											break;
										case 1:
											db.deletePurchase(purchasedData[0][0]);
											db.close();
											ProgressDialogDismiss();
											InAppCallback.ErrorStateValue errorStateValue1 = new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed.");
											resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue1);
											break;
										case 2:
											db.close();
											ProgressDialogDismiss();
											InAppCallback.ErrorStateValue errorStateValue2 = new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later.");
											resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue2);
											break;
										default:
											db.close();
											ProgressDialogDismiss();
											InAppCallback.ErrorStateValue errorStateValue3 = new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked.");
											resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue3);
											break;
									}
								}
								else {
									db.close();
									ProgressDialogDismiss();
									resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
								}
							}
							else if (0 == "onRestore".compareTo(purchasedData[0][5])) {
								// Restore rows are deleted before status 5 is reported with the
								// order id and timestamp.
								LogI("onRestore");
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								if (autoVerify) resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
								else resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
							}
							else if (0 == "onError".compareTo(purchasedData[0][5])) {
								LogI("onError");
								LogI("errorName : " + purchasedData[0][7] + ", errorMsg : " + purchasedData[0][8]);
								// Error rows are queued as a type-2 log (state 2, with marketerror
								// from column 7) before deletion, so the server still hears of
								// failed attempts; the ErrorStateValue carries the SDK code and
								// reason with an empty middle field.
								String logData = strPostDataBuilder(2, purchasedData[0]);
								db.updateLogData(makeHash(logData), logData);
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue(purchasedData[0][7], "", purchasedData[0][8]);
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue);
							}
							else if (0 == "onPurchaseCancel".compareTo(purchasedData[0][5])) {
								// Cancel rows are dropped and reported as status 4 with a plain
								// message instead of an ErrorStateValue.
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(4, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], "User Canceled.");
							}
							else {
								// Any other result name is dropped and reported as a generic
								// status 3 failure with c2s code 7.
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue7 = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue7);
							}
						}
						else {
							LogI("processPurchasedData is nothing");
							db.close();
							ProgressDialogDismiss();
						}
					}
					finally {
						// Runs on every path, including when a branch throws, so the database is
						// closed and a dismiss is posted even after an exception.
						db.close();
						ProgressDialogDismiss();
					}
				}
			});
			sendThread.start();
		}
	}

	private void sendLog() {
		LogI("sendLog");
		if (logThread == null || !logThread.isAlive()) {
			logThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try {
						// The queue is read inside the thread, so entries added after sendLog was
						// called but before the thread runs are included.
						String[][] logData = db.getLogData();
						for (int y=0; y<logData.length; y++) {
							LogI("logData[" + y + "][0] : " + logData[y][0]);
							LogI("logData[" + y + "][1] : " + logData[y][1]);
						}
						if (logData != null) {
							for (int i=0; i<logData.length; i++) {
								// Each entry is posted on its own; isUseTestServer selects which
								// of two endpoints from Utility is used.
								String responseStr = sendToServer(logData[i][1], isUseTestServer ? Utility.getString(6) : Utility.getString(5));
								// -1 stands for no response or an unparsable one; it matches no
								// case, so that entry stays queued for the next sendLog.
								int resultLog = -1;
								if (responseStr != null) {
									try {
										JSONObject toBeParsed = new JSONObject(responseStr);
										resultLog = toBeParsed.getInt("result");
										String errormsg = toBeParsed.optString("errormsg");
										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								else {
									LogI("responseStr is null");
								}
								// Only results 0 and 2 remove the entry; for example a response
								// {"result":1} keeps it for another attempt.
								switch (resultLog) {
									case 0:
										db.deleteLogData(logData[i][0]);
										break;
									case 2:
										db.deleteLogData(logData[i][0]);
										break;
								}
							}
						}
					}
					finally {
						db.close();
					}
				}
			});
			logThread.start();
		}
	}
	
	private ProgressDialog onCreateProgressDialog() {
		// Cancelable, so the user can close the spinner without stopping the worker thread.
		ProgressDialog pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Checking your billing information...");
		pDialog.setCancelable(true);
		return pDialog;
	}
	
	/**
	 * synchronized only guards posting the Runnable; the dialog is built and shown on the UI
	 * thread, and each call replaces progressDialog with a new dialog.
	 */
	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog = onCreateProgressDialog();
					progressDialog.show();	 
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A dismiss that runs before any show finds progressDialog null; the exception
					// is caught and printed.
					progressDialog.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the JSON body for the log server from device data and one purchase row. Type 1 adds
	 * pid and orderid; type 2 also adds state, purchasedate and, for non-purchase rows,
	 * marketerror; other types add no purchase fields. If filling fails partway, the error is
	 * printed and the partly filled object is still returned.
	 */
	private String strPostDataBuilder(int type, String[] datas) {
		JSONObject jsonObjectPostData = new JSONObject();
		String appversion = "";
		try {
			PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// If the package lookup fails, appversion is sent as an empty string.
			appversion = i.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null; mac and mdn are left out of the body when null instead
		// of being sent as null.
		String mdn = telManager.getLine1Number();
		String mac = GetMACAddress();
		// For example a row whose result column is "onError" gives state 2, so its error code from
		// column 7 is sent as marketerror.
		int state = (0==("onResultPurchase".compareTo(datas[5]))) ? 1 : 2; // 1:purchase, 2:otherwise
		try { 
			jsonObjectPostData.put("market", "mm");
			jsonObjectPostData.put("appid", c2sAppID);
			jsonObjectPostData.put("appversion", appversion);
			jsonObjectPostData.put("device", android.os.Build.MODEL);
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", android.os.Build.VERSION.RELEASE);
			jsonObjectPostData.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
			jsonObjectPostData.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());
			if (mac != null) {
				jsonObjectPostData.put("mac", mac);
			}
			if (mdn != null) {
				jsonObjectPostData.put("mdn", mdn);
			}
			jsonObjectPostData.put("androidid", android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			jsonObjectPostData.put("uid", datas[3]);
			jsonObjectPostData.put("libver", VERSION);
			switch (type) {
				case 1:
					jsonObjectPostData.put("pid", datas[1]);
					jsonObjectPostData.put("orderid", datas[6]);
					break;
				case 2:	// for log service
					jsonObjectPostData.put("pid", datas[1]);
					jsonObjectPostData.put("orderid", datas[6]);
					jsonObjectPostData.put("state", state);
					if (state != 1) jsonObjectPostData.put("marketerror", datas[7]);
					jsonObjectPostData.put("purchasedate", datas[9]);
					break;							
				default:
					break;				
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		return jsonObjectPostData.toString();
	}

	private String[] makeSuccessStateValue(String[] data) {
		// Returns a 37-slot array where only slots 0, 1, 27 (order id) and 28 (timestamp column)
		// are set; all others are null.
		String[] ret = new String[37];
		ret[0] = String.valueOf(12);
		ret[1] = "MM";
		ret[27] = data[6];
		ret[28] = data[9];
		return ret;
	}

	/**
	 * Receives the SDK callbacks; each billing or query callback except code 101 writes one row
	 * through setDB, and then showDialog hands control back to processPurchasedData.
	 */
	class MMBillingView implements OnPurchaseListener {
		/**
		 * Starts with empty defaults so setDB has values if a callback arrives before any request;
		 * requestPurchaseItem replaces it with the outer shared Bundle.
		 */
		Bundle billingViewData = new Bundle();
		private Purchase purchase = null;
		Activity billingViewActivity = null;
		String appid = null;
		private boolean isInitialized = false;
		/**
		 * Stays -1 until onInitFinish runs; then holds the SDK init code, used to explain why
		 * orders are refused.
		 */
		private int bindMsg = -1;
		
        public MMBillingView(Activity _activity) {
			billingViewActivity = _activity;
			billingViewData.putString("pid", "");
			billingViewData.putInt("intQuantity", 0);
			billingViewData.putString("quantity", "0");
			billingViewData.putString("hubuid", "");
			billingViewData.putString("orderKey", "");
        }

        public void initializeView(String _appid, final String appkey) {            
			appid = _appid;
			billingViewActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The SDK is set up on the UI thread; until onInitFinish arrives,
					// isInitialized stays false and orders are refused.
					purchase = Purchase.getInstance();
					purchase.setAppInfo(appid, appkey);
					purchase.setTimeout(10000, 10000);
					purchase.init(billingViewActivity, MMBillingView.this); //This method is asynchronous. Result will be returned via onInitFinish.
				}
			});
		}
		
		public void authorizeLicense() {
			// Only the failure case is reported here, as 101 with the init reason; when init
			// succeeded this method sends nothing.
			if (!isInitialized) {
				// Init billing library failed.
				LogI("Market bind error - No initialized");
				resultPostLicense(101, Purchase.getReason(bindMsg));
			}
		}
		
        public void requestPurchaseItem(Bundle purchaseData) {
			// setDB takes pid, quantity, hubuid and orderKey from this Bundle, so it must be
			// assigned before any failure below is recorded.
			billingViewData = purchaseData;
			if (!isInitialized) {
				// Init billing library failed.
				LogI("Market bind error - No initialized");
				// If init finished with a failure code, that SDK reason is stored and shown;
				// otherwise init has not reported yet and code -1 is recorded.
				if (bindMsg != -1) {
					setDB("onError", null, bindMsg, Purchase.getReason(bindMsg));
					showDialog(Purchase.getReason(bindMsg));
				}
				else {
					setDB("onError", null, -1, "No initialized.");
					showDialog("No initialized.");
				}
			}
			else {
				final int quantity = billingViewData.getInt("intQuantity", 0);
				billingViewActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A quantity of 0 or 1 uses the single-item order; for example 3 uses the
						// overload that passes 3.
						if (quantity <= 1) {
							purchase.order(billingViewActivity, billingViewData.getString("pid"), MMBillingView.this);
						}
						else {
							purchase.order(billingViewActivity, billingViewData.getString("pid"), quantity, MMBillingView.this);
						}
					}
				});
			}
		}

		public String getSDKVersion() {
			// The constructor calls this before initializeView, so the SDK instance is fetched
			// here when still missing.
			if (purchase == null) purchase = Purchase.getInstance();
			return purchase.getSDKVersion(billingViewActivity);
		}

		@Override
		public void onInitFinish(int code) { 
			LogI("MMBillingView - onInitFinish : " + code + ", " + Purchase.getReason(code));
			bindMsg = code;
			// Only code 100 counts as success; any other code, including a later repeat callback,
			// clears the flag.
			if (code == 100) {
				isInitialized = true;
			}
			else {
				isInitialized = false;
			}
		}
		
		@Override
		public void onBeforeDownload() { 
			LogI("MMBillingView - onBeforeDownload");
		}
		
		@Override
		public void onAfterDownload() {
			LogI("MMBillingView - onAfterDownload");
		} 
		
		@Override
		public void onBeforeApply() {
			LogI("MMBillingView - onBeforeApply");
		}
		
		@Override
		public void onAfterApply() {
			LogI("MMBillingView - onAfterApply");
		} 
		
		@Override
		public void onQueryFinish(int returnCode, HashMap returnObject) {
			LogI("MMBillingView - onQueryFinish : " + returnCode + ", " + Purchase.getReason(returnCode));
			String orderId = "";
			// A null returnObject leaves orderId as the empty string.
			if (returnObject != null) orderId = (String)returnObject.get("OrderId");
			LogI("MMBillingView - orderId : " + orderId);
			// Code 101 only shows the description and writes no row; closing the dialog still
			// starts processPurchasedData, which handles whatever row is already pending. Other
			// codes are stored as an onError row with the order id.
			if (101 == returnCode) {
				String leftDay = "";
				if (returnObject != null) leftDay = (String)returnObject.get("LeftDay");
				if (leftDay!= null && leftDay.trim().length() != 0) {
					LogI("MMBillingView - leftDay : " + leftDay);
				}
				showDialog(Purchase.getDescription(returnCode));
			}
			else {
				setDB("onError", orderId, returnCode, Purchase.getReason(returnCode));
				showDialog(Purchase.getDescription(returnCode));
			}
		}
		
		@Override 
		public void onBillingFinish(int returnCode, HashMap returnObject) {
			LogI("MMBillingView - onBillingFinish : " + returnCode + ", " + Purchase.getReason(returnCode));
			String orderId = "";
			if (returnObject != null) orderId = (String)returnObject.get("OrderId");
			LogI("MMBillingView - orderId : " + orderId);
			// 102 records a purchase that will be reported as success and 104 a restore; every
			// other code becomes an onError row. Each path shows the SDK description, and closing
			// it starts processing of the row.
			if (102 == returnCode) {
				setDB("onResultPurchase", orderId, returnCode, Purchase.getReason(returnCode));
				showDialog(Purchase.getDescription(returnCode));
			}
			else if (104 == returnCode) {
				setDB("onRestore", orderId, returnCode, Purchase.getReason(returnCode));
				showDialog(Purchase.getDescription(returnCode));
			}
			else {
				setDB("onError", orderId, returnCode, Purchase.getReason(returnCode));
				showDialog(Purchase.getDescription(returnCode));
			}
		}

        private void setDB(String result, String orderId, int errorName, String errorMsg) {
			// The timestamp is formatted in GMT as "yyyy-MM-dd HH:mm:ss" whatever the device time
			// zone, and later sent as purchasedate.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
			formatter.setCalendar(cal); 
			String datelocal = formatter.format(cal.getTime());
			BillingDatabase db = new BillingDatabase(billingViewActivity.getApplicationContext());
			// The row key is makeHash of orderKey, so later callbacks for the same orderKey
			// produce the same key; orderId is null when the row records a failed init.
			db.updatePurchase(makeHash(billingViewData.getString("orderKey")), billingViewData.getString("pid"), billingViewData.getString("quantity"), billingViewData.getString("hubuid"), billingViewData.getString("orderKey"), result, orderId, String.valueOf(errorName), errorMsg, datelocal, null);
			db.close();
        }

		private void showDialog(String msg) {
			if (useDialog) {	
				AlertDialog.Builder builder = new AlertDialog.Builder(billingViewActivity);
				// A null or empty message is shown as "Undefined error".
				builder.setMessage((msg == null) ? "Undefined error" : (("".equals(msg)) ? "Undefined error" : msg));
				builder.setInverseBackgroundForced(true);
				builder.setCancelable(true);
				// OK and cancel both dismiss and start processing, so the row is resolved however
				// the user closes the dialog; with dialogs off it is processed at once.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						processPurchasedData();
					}
   				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						processPurchasedData();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else {
				processPurchasedData();
			}
		}
	}
}
