/*
 * A generic callback with one argument; the resolver's generation listener uses it with String.
 */
package mobi.renvafen.billing.delegates;

/**
 * A callback that takes one value.
 */
public interface Action<T> {
    void invoke(T value);
}
