/*
 * The store's details for one item, parsed from its JSON, which supply the price, currency and
 * title for shop items.
 */
package mobi.renvafen.unity.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one item, from its JSON.
 */
public class SkuDetails {
	private final String sku;
	private final String price;
	private final String priceCurrencyCode;
	private final String title;

	public SkuDetails(String json) throws JSONException {
		// Invalid JSON throws, and querySkuDetails lets the exception fail the whole inventory
		// query; a missing field becomes "".
		JSONObject details = new JSONObject(json);
		sku = details.optString("productId");
		price = details.optString("price");
		priceCurrencyCode = details.optString("price_currency_code");
		title = details.optString("title");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getTitle() {
		return title;
	}
}
