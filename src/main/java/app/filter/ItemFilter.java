/*
 * The single test that CompositeFilter chains; it takes any item as an Object.
 */
package app.filter;

/**
 * Tells whether an item is kept.
 */
public interface ItemFilter {
    boolean accept(Object object);
}
