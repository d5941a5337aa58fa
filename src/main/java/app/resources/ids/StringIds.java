/*
 * Holds one fixed string resource identifier, assigned once in a static initializer.
 */
package app.resources.ids;

public abstract class StringIds {
    public static final int appNameStringId;

    static {
        appNameStringId = 2131820910;
    }
}
