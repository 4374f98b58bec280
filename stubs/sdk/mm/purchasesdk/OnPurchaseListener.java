// Stand-in for China Mobile MM's purchase SDK listener (mm.purchasesdk.OnPurchaseListener): the
// answers MMBilling takes, written from its calls. The stand-in Purchase answers onInitFinish and
// onBillingFinish.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onInitFinish(int code);
	void onBeforeDownload();
	void onAfterDownload();
	void onBeforeApply();
	void onAfterApply();
	void onQueryFinish(int code, HashMap result);
	void onBillingFinish(int code, HashMap result);
}
