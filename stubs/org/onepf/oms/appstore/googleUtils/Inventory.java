// Stand-in for OpenIAB's Inventory: the purchases the user owns, by SKU.
package org.onepf.oms.appstore.googleUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Inventory(Collection<Purchase> owned) {
		for (Purchase p : owned) {
			purchases.put(p.getSku(), p);
		}
	}

	/** The purchase of this SKU, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
