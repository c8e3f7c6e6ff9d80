// Stand-in for OpenIAB's SkuManager: keeps the app's SKU-to-store-SKU mapping; the stand-in store reads it nowhere.
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {

	private static final SkuManager INSTANCE = new SkuManager();

	/** store name -> (app SKU -> store SKU) */
	private final Map<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();

	private SkuManager() {
	}

	public static SkuManager getInstance() {
		return INSTANCE;
	}

	public synchronized SkuManager mapSku(String sku, String storeName, String storeSku) {
		if (sku == null || storeName == null || storeSku == null) {
			throw new IllegalArgumentException("sku, storeName and storeSku must not be null");
		}
		Map<String, String> store = mappings.get(storeName);
		if (store == null) {
			store = new HashMap<String, String>();
			mappings.put(storeName, store);
		}
		store.put(sku, storeSku);
		return this;
	}
}
