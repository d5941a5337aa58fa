/*
 * Wraps the caller's list without copying it, so later changes the caller makes to that list show
 * through size, getItem and getItems.
 */
package app.playlist;

import java.util.ArrayList;

/**
 * The items that a local player plays, in order.
 */
public class ItemList {
    private final ArrayList items;

    public ItemList(ArrayList items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public Object getItem(int index) {
        return items.get(index);
    }

    public ArrayList getItems() {
        return items;
    }
}
