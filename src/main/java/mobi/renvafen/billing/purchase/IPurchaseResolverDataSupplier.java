/*
 * The game's catalogue as the resolver sees it: every item, a lookup by store id, and the
 * subscription a new one replaces.
 */
package mobi.renvafen.billing.purchase;

import mobi.renvafen.billing.shop.IShopItem;

/**
 * Implemented by the game: the shop items the resolver works on.
 */
public interface IPurchaseResolverDataSupplier {
    IShopItem[] getShopItems();

    IShopItem getShopItemBySku(String sku);

    /**
     * The subscription the player has now, replaced by a new subscription purchase, or null.
     */
    IShopItem getExistingSubscription();
}
