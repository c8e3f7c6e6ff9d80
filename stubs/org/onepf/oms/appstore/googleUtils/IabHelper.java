// Stand-in for OpenIAB's IabHelper: only the three listener interfaces the app implements.
package org.onepf.oms.appstore.googleUtils;

public class IabHelper {

	private IabHelper() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
}
