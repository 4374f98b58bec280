/*
 * Exercises MMBilling under Robolectric. Each test resets the engine recorder and the payment SDK,
 * starts the game server and builds a fresh activity. Results are read from the engine's recorded
 * jniResultPostInApp calls, from the billing database's purchase and log tables, and from any
 * dialog shown. MMBilling sends and logs on background threads, so tests call settle to join them
 * before checking the database or taking the next step. Steps follow the order initialize, idle
 * the main looper, then buy, buyFinish, storeStart or storeEnd.
 */
package com.daldavel.module.inapp.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.daldavel.engine.Engine;
import com.daldavel.engine.GameServer;
import com.daldavel.module.inapp.InAppCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mm.purchasesdk.MMPayment;
import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MMBillingTest {
	private Activity activity;
	private MMBilling billing;

	@Before
	public void setUp() throws Exception {
		Engine.reset();
		MMPayment.reset(false);
		GameServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Fixes the secure Android id so the udid field of a stored log can be compared exactly.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		billing = new MMBilling(activity);
		billing.setAppIdForIdentity("thirdblade");
	}

	/**
	 * Joins MMBilling's static sendThread and logThread fields through reflection, waiting at most
	 * ten seconds for each. A null field means that thread was never started. JUnit runs this
	 * after every test, and tests also call it directly between steps.
	 */
	@After
	public void settle() throws Exception {
		for (String name : new String[] {"sendThread", "logThread"}) {
			Field field = MMBilling.class.getDeclaredField(name);
			field.setAccessible(true);
			Thread thread = (Thread) field.get(null);
			if (thread != null)	thread.join(10000);
		}
	}

	/**
	 * Uses callback reference 7 and expects a return of 1. Idling the main looper lets work that
	 * initialize posted run before any buy.
	 */
	private void init() {
		assertEquals(1, billing.initialize(null, "300008|APPKEY", false, 7));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Blocks until the n-th jniResultPostInApp call since the test began and returns its
	 * arguments. As used here, args[0] is the callback reference, args[1] the state, and args[6]
	 * an error value or a string array.
	 */
	private Object[] result(int n) {
		return Engine.await("jniResultPostInApp", n).args;
	}

	private String[][] purchases() {
		BillingDatabase db = new BillingDatabase(activity);
		try {	return db.getPurchaseData();	} finally {	db.close();	}
	}

	private String[][] logs() {
		BillingDatabase db = new BillingDatabase(activity);
		try {	return db.getLogData();	} finally {	db.close();	}
	}

	/**
	 * Seeds one purchase row, whose result column holds the given text, and log rows named log0,
	 * log1 and so on, as if an earlier run had left them behind.
	 */
	private void store(String result, String... logs) {
		BillingDatabase db = new BillingDatabase(activity);
		if (result != null)	db.updatePurchase("h0", "gem", "1", "hub", "k0", result, "300008000009", "104", "", "2024-05-01 10:00:00", null);
		for (int i=0; i<logs.length; i++)	db.updateLogData("log" + i, logs[i]);
		db.close();
	}

	@Test
	public void initializeWithKeyReachesMmWithoutKeyFailsAndUninitializeDropsTheReference() throws Exception {
		init();
		billing.buyItem("gem", 1, "hub", "k1");
		Object[] args = result(1);
		assertEquals(7, args[0]);
		assertEquals("401", ((InAppCallback.ErrorStateValue) args[6]).errorName);
		settle();
		billing.uninitialize();
		// After uninitialize, storeStart still reports the stored purchase, but with reference 0
		// instead of 7, so the engine reference was dropped.
		store("onRestore");
		billing.storeStart();
		assertEquals(0, result(2)[0]);
		settle();

		// An id string without the key part makes initialize return 0, and any later buy fails
		// with error -1.
		MMBilling other = new MMBilling(activity);
		assertEquals(0, other.initialize(null, "300008", false, 8));
		shadowOf(Looper.getMainLooper()).idle();
		other.buyItem("gem", 1, "hub", "k2");
		InAppCallback.ErrorStateValue error = (InAppCallback.ErrorStateValue) result(3)[6];
		assertEquals("-1", error.errorName);
		assertEquals("No initialized.", error.errorMsg);
	}

	@Test
	public void buyNeedsANetworkThenTheUnpaidAnswerIsStoredShownReportedAndRemoved() {
		init();
		billing.setUseDialog(true);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, the buy neither shows a dialog nor stores a row.
		shadowOf(manager).setActiveNetworkInfo(null);
		billing.buyItem("gem", 2, "hub", "k1");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, purchases().length);

		shadowOf(manager).setActiveNetworkInfo(network);
		billing.buyItem("gem", 2, "hub", "k1");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Purchase.getDescription(401), shadowOf(dialog).getMessage().toString());
		assertEquals("onError", purchases()[0][5]);
		// While the dialog is open, the outcome is stored with result onError but not yet
		// reported. Pressing the positive button reports state 3 and deletes the row.
		assertTrue(Engine.calls("jniResultPostInApp").isEmpty());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Object[] args = result(1);
		assertEquals(Arrays.asList(7, 3, "gem", 2, "hub", "k1"), Arrays.asList(args).subList(0, 6));
		InAppCallback.ErrorStateValue error = (InAppCallback.ErrorStateValue) args[6];
		assertEquals("401", error.errorName);
		assertEquals(Purchase.getReason(401), error.errorMsg);
		assertEquals(0, purchases().length);
	}

	@Test
	public void paidBuyIsReportedAndKeptBeforeNewOrdersUntilBuyFinishLogsItThenRestores() throws Exception {
		MMPayment.reset(true);
		init();
		billing.buyItem("sword", 1, "hub", "k1");
		Object[] paid = result(1);
		String[] value = (String[]) paid[6];
		String[] row = purchases()[0];
		assertEquals(2, paid[1]);
		// Indices 27 and 28 of the reported value match the purchase row's columns 6 and 9.
		assertEquals(row[6], value[27]);
		assertEquals(row[9], value[28]);
		settle();

		// A second buy before buyFinish reports the kept sword purchase instead of placing the
		// shield order, and only one row stays stored.
		billing.buyItem("shield", 1, "hub", "k2");
		assertEquals("sword", result(2)[2]);
		settle();
		assertEquals(1, purchases().length);

		billing.buyFinish();
		settle();

		// After buyFinish, buying the same item again is answered with state 5 and the earlier
		// order id.
		billing.buyItem("sword", 1, "hub", "k3");
		Object[] restored = result(3);
		assertEquals(5, restored[1]);
		assertEquals(value[27], ((String[]) restored[6])[27]);
	}

	@Test
	public void buyFinishStoresTheLogAndSendsItKeepingWhatTheServerRefuses() throws Exception {
		MMPayment.reset(true);
		init();
		// A null app id leaves the appid field out of the log.
		billing.setAppIdForIdentity(null);
		billing.buyItem("sword", 1, "hub", "k1");
		String[] value = (String[]) result(1)[6];
		settle();
		billing.buyFinish();
		settle();
		assertEquals(0, purchases().length);
		// Because the appid-less log is still stored after buyFinish and settle, that log's send
		// did not remove it.
		JSONObject log = new JSONObject(logs()[0][1]);
		assertFalse(log.has("appid"));
		assertEquals(Arrays.asList("mm", "1.2.0", "a1b2c3d4e5f60718", "sword", value[27], 1, value[28]), Arrays.asList(log.get("market"),
				log.get("appversion"), log.get("udid"), log.get("pid"), log.get("orderid"), log.get("state"), log.get("purchasedate")));

		billing.setAppIdForIdentity("thirdblade");
		billing.buyItem("shield", 1, "hub", "k2");
		result(2);
		settle();
		billing.buyFinish();
		settle();
		assertEquals(1, logs().length);
	}

	@Test
	public void storeStartProcessesPurchasesFirstAndStoreEndSendsLogsKeepingRefusedOnes() throws Exception {
		init();
		// The first log carries every field; the second has only market and pid.
		String good = "{\"market\":\"mm\",\"appid\":\"thirdblade\",\"appversion\":\"1.2.0\",\"device\":\"robolectric\",\"udid\":\"u1\",\"pid\":\"gem\",\"state\":2,\"purchasedate\":\"2024-05-01 10:00:00\"}";
		store("onResultPurchase", good, "{\"market\":\"mm\",\"pid\":\"gem\"}");
		billing.storeStart();
		// storeStart reports the stored purchase (state 2) but sends no logs, so both remain.
		assertEquals(2, result(1)[1]);
		settle();
		assertEquals(2, logs().length);

		billing.storeEnd();
		settle();
		String[][] kept = logs();
		assertEquals(1, kept.length);
		// After storeEnd, only the incomplete log1 is left.
		assertEquals("log1", kept[0][0]);
	}

	@Test
	public void licenceWithoutAnInitializedSdkIs101AndNeverPasses() {
		// With no initialized SDK, the engine form of the licence request reports 101 with the
		// reason text for -1.
		billing.authorizeLicense(9);
		assertEquals(Arrays.asList(9, 101, Purchase.getReason(-1)), Arrays.asList(Engine.await("jniResultPostLicense", 1).args));
		final List<Object> licence = new ArrayList<Object>();
		billing.authorizeLicense(new InAppCallback() {
			public void onResultInApp(int _state, String _pid, int _quantity, String _hubuid, String _orderKey, Object _value) {}
			public void onResultLicense(int _result, String _message) {	licence.addAll(Arrays.asList(_result, _message));	}
		});
		// The callback form gets the same pair but adds no engine call.
		assertEquals(Arrays.asList(101, Purchase.getReason(-1)), licence);
		assertEquals(1, Engine.calls("jniResultPostLicense").size());

		init();
		// Once initialized, the licence request adds no callback answer and no engine call.
		billing.authorizeLicense(9);
		assertEquals(2, licence.size());
		assertEquals(1, Engine.calls("jniResultPostLicense").size());
	}
}
