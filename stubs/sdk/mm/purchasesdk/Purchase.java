// Stand-in for China Mobile MM's purchase SDK (mm.purchasesdk.Purchase), written from MMBilling's
// calls. No MM service here: init answers from the app info given, and an order answers unpaid
// with a new order id (an item paid before answers as restored). Only test code may make orders
// paid (package-private "paying"). Answers come later on the main thread, as the SDK's do.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {
	private static final int INIT_OK = 100;
	private static final int ORDER_OK = 102;
	private static final int ORDER_RESTORED = 104;
	private static final int INIT_NO_APPINFO = 110;
	private static final int NOT_INITIALIZED = 120;
	private static final int ORDER_UNPAID = 401;

	static Purchase instance = null;
	/** Set by test code only: orders are paid. */
	static boolean paying = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> paid = new HashMap<String, String>();
	private String appid = null;
	private String appkey = null;
	private boolean initialized = false;
	private int orders = 0;

	public static synchronized Purchase getInstance() {
		if (instance == null)	instance = new Purchase();
		return instance;
	}

	public String getSDKVersion(Context context) {
		return "stand-in";
	}

	public void setAppInfo(String _appid, String _appkey) {
		appid = _appid;
		appkey = _appkey;
		initialized = false;
	}

	public void setTimeout(int connectTimeout, int readTimeout) {
		// nothing to connect to
	}

	public void init(Context context, final OnPurchaseListener listener) {
		initialized = appid != null && appid.length() > 0 && appkey != null && appkey.length() > 0;
		answerInit(listener, initialized ? INIT_OK : INIT_NO_APPINFO);
	}

	public void order(Context context, String paycode, OnPurchaseListener listener) {
		order(context, paycode, 1, listener);
	}

	public void order(Context context, String paycode, int count, OnPurchaseListener listener) {
		HashMap<String, String> result = new HashMap<String, String>();
		int code;
		if (!initialized) {
			code = NOT_INITIALIZED;
		}
		else if (paid.containsKey(paycode)) {
			code = ORDER_RESTORED;
			result.put("OrderId", paid.get(paycode));
		}
		else {
			String orderId = appid + String.format("%08d", ++orders);
			result.put("OrderId", orderId);
			code = paying ? ORDER_OK : ORDER_UNPAID;
			if (paying)	paid.put(paycode, orderId);
		}
		answerBilling(listener, code, result);
	}

	public static String getReason(int code) {
		switch (code) {
			case INIT_OK:	return "Init ok.";
			case ORDER_OK:	return "Order ok.";
			case ORDER_RESTORED:	return "Already ordered.";
			case INIT_NO_APPINFO:	return "No app info.";
			case NOT_INITIALIZED:	return "Not initialized.";
			case ORDER_UNPAID:	return "Not paid.";
			default:	return "Unknown code " + code + ".";
		}
	}

	public static String getDescription(int code) {
		switch (code) {
			case ORDER_OK:	return "Your order was paid.";
			case ORDER_RESTORED:	return "You already own this item.";
			case ORDER_UNPAID:	return "Your order was not paid.";
			default:	return "Purchase failed: " + getReason(code);
		}
	}

	private void answerInit(final OnPurchaseListener listener, final int code) {
		handler.post(new Runnable() {
			public void run() {	listener.onInitFinish(code);	}
		});
	}

	private void answerBilling(final OnPurchaseListener listener, final int code, final HashMap<String, String> result) {
		handler.post(new Runnable() {
			public void run() {	listener.onBillingFinish(code, result);	}
		});
	}
}
