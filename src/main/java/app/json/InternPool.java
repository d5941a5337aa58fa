/*
 * Process-wide cache mapping each string to its canonical instance, backed by a ConcurrentHashMap
 * that is emptied in one step once it holds MAX_ENTRIES strings.
 */
package app.json;

import java.util.concurrent.ConcurrentHashMap;

public final class InternPool extends ConcurrentHashMap
{
    public static final InternPool INSTANCE = new InternPool();

    /**
     * Lock for making sure only one thread can clear the pool when it grows
     * too large
     */
    private final Object _pruneLock = new Object();
    
    /**
     * We will clear the shared symbol map if it would otherwise grow
     * bigger than MAX_ENTRIES
     */
    private final static int MAX_ENTRIES = 180;

	private InternPool() {
    	// initial capacity, load factor, concurrency level
        super(MAX_ENTRIES, 0.8f, 4);
    }

    
    /**
     * Returns the canonical instance of the given string, clearing the pool
     * first once it has reached MAX_ENTRIES.
     */
    public String intern(String str) {
        // Optimize for the common case: already interned String
    	String rv = (String) get(str);
        if (rv != null) {
            return rv;
        }

        // Clear the string pool to avoid leaking problem
        if (size() >= MAX_ENTRIES) {
            synchronized (_pruneLock) {
                // Double-check within the lock
                if (size() >= MAX_ENTRIES) {
                    // Clearing loses nothing: entries are re-added from String.intern, which
                    // returns the same instance as before, so callers keep getting identical
                    // references.
                    clear();
                }
            }
        }
        rv = str.intern();
        // Threads racing on the same string both put the same canonical instance, so the map ends
        // the same either way.
        put(rv,rv);
        return rv;
    }
}
