/*
 * A shop item gives the resolver its store id and kind, and receives the store's price and title.
 */
package mobi.renvafen.billing.shop;

/**
 * Implemented by the game: one item of its shop.
 */
public interface IShopItem {
    String getInAppId();

    boolean isSubscription();

    int getProductType();

    void update(String currencyCode, String price, String title);
}
