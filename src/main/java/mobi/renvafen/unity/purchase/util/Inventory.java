/*
 * The result of one inventory query: purchases and item details, each looked up by sku.
 */
package mobi.renvafen.unity.purchase.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the item details that one inventory query found.
 */
public class Inventory {
	/**
	 * Both maps are keyed by sku, so a later entry with the same sku replaces the earlier one; a
	 * sku with no entry gives null.
	 */
	private final Map<String, SkuDetails> skuDetails = new HashMap<>();
	private final Map<String, Purchase> purchases = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	/**
	 * These are package-private, so only the helper fills an inventory.
	 */
	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
