/*
 * A signed purchase parsed from the store's JSON; the text and signature are kept exactly as
 * received so they can be verified again.
 */
package mobi.renvafen.unity.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its JSON data, the signature and the item type.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String itemType, String originalJson, String signature) throws JSONException {
		// Invalid JSON throws JSONException before any field is set, and callers map that to a
		// bad-response result.
		JSONObject purchase = new JSONObject(originalJson);
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		// optString gives "" for a missing field, so sku and token are never null, which the
		// empty-token check in consume relies on.
		this.sku = purchase.optString("productId");
		this.token = purchase.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
