/*
 * A callback for a single product lookup.
 */
package mobi.renvafen.unity.purchase;

/**
 * Receives one product, or null when none is owned.
 */
public interface ProductBlock {
	void invoke(Product product);
}
