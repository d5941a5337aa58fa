/*
 * Combines ItemFilters with a logical AND. It asks them in the order they were added and stops at
 * the first one that rejects.
 */
package app.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an item that every one of its filters keeps.
 */
public class CompositeFilter implements ItemFilter {
    private final List<ItemFilter> filters = new ArrayList<>();

    public void add(ItemFilter filter) {
        filters.add(filter);
    }

    @Override
    public boolean accept(Object object) {
        // With no filters added, every item is kept.
        for (ItemFilter filter : filters) {
            if (!filter.accept(object)) {
                return false;
            }
        }
        return true;
    }
}
