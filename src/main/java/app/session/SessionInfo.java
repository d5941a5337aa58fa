/*
 * Holds an integer level and a raw Map of entries, both set once in the constructor and returned
 * unchanged by the getters.
 */
package app.session;

import java.util.Map;

public class SessionInfo {
    private final int level;
    private final Map entries;

    public SessionInfo(int n, Map map) {
        this.level = n;
        this.entries = map;
    }

    public Map getEntries() {
        return this.entries;
    }

    public int getLevel() {
        return this.level;
    }
}
