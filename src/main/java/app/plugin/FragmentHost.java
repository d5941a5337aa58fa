/*
 * Tells whether an implementer accepts a fragment identified by tag.
 */
package app.plugin;

public interface FragmentHost {
    boolean accepts(String fragmentTag);
}
