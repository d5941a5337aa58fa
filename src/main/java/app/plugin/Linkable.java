/*
 * Notifies a linkable when a host linkable attaches or detaches.
 */
package app.plugin;

public interface Linkable {

    void notifyHostAttached(Linkable hostLinkable);

    void notifyHostDetached(Linkable hostLinkable);
}
