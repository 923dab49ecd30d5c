/*
 * A shop item gives its store id and product type, and receives the price, currency and title.
 */
package mobi.renvafen.unity.purchase;

/**
 * Implemented by the game: one item of its shop. Product type 2 is a subscription.
 */
public interface IShopItem {
	String getInAppId();

	int getProductType();

	void update(String currencyCode, String price, String title);
}
