/*
 * Outcomes of a purchase for the game: processed, canceled, or failed with a message.
 */
package mobi.renvafen.unity.purchase;

/**
 * Implemented by the game: receives the outcome of purchases.
 */
public interface IPurchaseProcessor {
	void processPurchase(Product product);

	void purchaseCanceled(String sku);

	void purchaseFailed(String sku, String error);
}
