/*
 * A callback for a list of products.
 */
package mobi.renvafen.unity.purchase;

import java.util.List;

/**
 * Receives a list of products.
 */
public interface ProductsListBlock {
	void invoke(List<Product> products);
}
