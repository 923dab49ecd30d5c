/*
 * A single-string callback for game-core results.
 */
package mobi.renvafen.unity.gameCore;

/** A callback that receives one string, such as the contents of a loaded snapshot. */
public interface StringAction {
    void invoke(String value);
}
