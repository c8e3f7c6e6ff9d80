package org.onepf.oms;

/** Makes the billing stand-in own products, as a store would after a payment. */
public class OwnedSkus {

	public static void own(String sku) {
		synchronized (OpenIabHelper.ownedSkus) {
			OpenIabHelper.ownedSkus.add(sku);
		}
	}

	public static void clear() {
		synchronized (OpenIabHelper.ownedSkus) {
			OpenIabHelper.ownedSkus.clear();
		}
	}
}
