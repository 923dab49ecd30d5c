/*
 * A callback for a single product lookup, such as getProductForShopItem.
 */
package mobi.renvafen.billing.product;

/**
 * Receives one product, or null when none is owned.
 */
public interface ProductBlock {
    void invoke(Product product);
}
