/*
 * An immutable pair of a signed store purchase and its shop item's product type, as passed to the
 * game's processor.
 */
package mobi.renvafen.unity.purchase;

import mobi.renvafen.unity.purchase.util.Purchase;

/**
 * An owned purchase with the product type of its shop item, as handed to the game.
 */
public class Product {
	private final Purchase purchase;
	private final int productType;

	public Product(Purchase purchase, int productType) {
		this.purchase = purchase;
		this.productType = productType;
	}

	public Purchase getPurchase() {
		return purchase;
	}

	public int getProductType() {
		return productType;
	}
}
