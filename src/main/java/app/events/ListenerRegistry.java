/*
 * Adds and removes the ItemListener instances that receive the item callbacks.
 */
package app.events;

public interface ListenerRegistry {
	void register(ItemListener itemListener);
	void unregister(ItemListener itemListener);
}
