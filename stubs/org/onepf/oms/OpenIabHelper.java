// Stand-in for OpenIAB's OpenIabHelper: a store that answers unpaid. Set-up succeeds, the inventory holds only
// ownedSkus, and a purchase flow fails unless the SKU is already owned. ownedSkus is package-private, empty in
// the app: only test code in package org.onepf.oms can make the store paid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {

	public static final String NAME_GOOGLE = "com.google.play";

	/** SKUs the user owns. Empty unless a test in this package fills it. */
	static final Set<String> ownedSkus = new HashSet<String>();

	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;

	private final Context context;
	private final Options options;
	private boolean setupDone = false;
	private boolean disposed = false;

	public OpenIabHelper(Context context, Options options) {
		this.context = context;
		this.options = options;
	}

	/** Set-up always succeeds; the listener is called at once. */
	public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
		if (disposed) {
			listener.onIabSetupFinished(new IabResult(RESULT_ERROR, "IAB helper is disposed."));
			return;
		}
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
	}

	/** Answers at once with the owned SKUs (each a Purchase with an empty payload). */
	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		if (!setupDone || disposed) {
			listener.onQueryInventoryFinished(new IabResult(RESULT_ERROR, "IAB helper is not set up."), null);
			return;
		}
		List<Purchase> purchases = new ArrayList<Purchase>();
		synchronized (ownedSkus) {
			for (String sku : ownedSkus) {
				purchases.add(new Purchase(sku, ""));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory(purchases));
	}

	/** Nobody can pay here: fails at once with a null purchase, unless the SKU is owned already. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String developerPayload) {
		IabResult result;
		Purchase purchase = null;
		boolean owned;
		synchronized (ownedSkus) {
			owned = ownedSkus.contains(sku);
		}
		if (!setupDone || disposed) {
			result = new IabResult(RESULT_ERROR, "IAB helper is not set up.");
		} else if (owned) {
			result = new IabResult(RESULT_OK, "Success");
			purchase = new Purchase(sku, developerPayload);
		} else {
			result = new IabResult(RESULT_ERROR, "Purchase not completed: this store takes no payment (" + sku + ").");
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	public void dispose() {
		disposed = true;
		setupDone = false;
	}

	public static class Options {
		private final int verifyMode;
		private final Map<String, String> storeKeys;

		private Options(int verifyMode, Map<String, String> storeKeys) {
			this.verifyMode = verifyMode;
			this.storeKeys = storeKeys;
		}

		public static class Builder {
			private int verifyMode;
			private final Map<String, String> storeKeys = new HashMap<String, String>();

			public Builder() {
			}

			public Builder setVerifyMode(int verifyMode) {
				this.verifyMode = verifyMode;
				return this;
			}

			public Builder addStoreKeys(Map<String, String> storeKeys) {
				this.storeKeys.putAll(storeKeys);
				return this;
			}

			public Options build() {
				return new Options(verifyMode, new HashMap<String, String>(storeKeys));
			}
		}
	}
}
