/*
 * Declares a lookup from a string key to stored bytes.
 */
package unnamed;

public interface ByteLookup {
    public byte[] get(String key);
}
