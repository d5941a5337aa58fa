/*
 * Relays a positional session's remote events to display listeners, each time passing this same
 * DisplaySession: position changes pass on the session's count and index, while disconnect, start
 * and stop requests all collapse into one status change. Listeners live in a copy-on-write list,
 * so they may be added or removed while an event is being delivered.
 */
package display;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import session.PositionalSession;
import session.ProjectorSession;

/**
 * The phone's place on a device's screen that is split into places (the multi-region display),
 * over the device's session: the phone asks for a place, then shows its picture there; the
 * listeners hear of the places that the device gives.
 */
public class DisplaySession implements ProjectorSession.RemoteListener {
    public interface Listener {
        void onConnected(DisplaySession session);

        void onLayoutChanged(DisplaySession session, int layout, int position);

        void onPositionChanged(DisplaySession session, int layout, int position);

        void onStatusChanged(DisplaySession session);
    }

    /**
     * Package-visible so RegionSession and SessionFactory reach the shared session; being final,
     * it is never replaced.
     */
    final PositionalSession session;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    DisplaySession(PositionalSession session) {
        this.session = session;
        // Registering here means events flow as soon as the object exists; SessionFactory.release
        // undoes it.
        session.addRemoteListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // A listener added late still hears onConnected at once, unless the session has already
        // failed.
        if (!session.hasFailed()) {
            listener.onConnected(this);
        }
    }

    /**
     * Removes the listener; null removes them all.
     */
    public void clearListener(Listener listener) {
        // The list allows duplicates, so a listener added twice needs two removals; null clears
        // everything.
        if (listener == null) {
            listeners.clear();
        } else {
            listeners.remove(listener);
        }
    }

    /**
     * Asks the device for the place (1 up to the layout's number of places), in the split
     * screen's form: the layout as the width, the place as the height.
     */
    public ProjectorSession.DisplayResponse requestStreaming(int layout, int position) {
        ProjectorSession.DisplayResponse response = session.requestToDisplay(layout, position);
        for (Listener listener : listeners) {
            // Listeners get the layout and position the session holds after the request, not the
            // arguments passed in.
            listener.onLayoutChanged(this, session.getDuration(), session.getPosition());
        }
        return response;
    }

    /**
     * Shows the phone's last picture in its place.
     */
    public void start() throws IOException {
        session.resendLastImage();
    }

    @Override
    public void onPositionChanged(ProjectorSession projectorSession, int current, int max) {
        for (Listener listener : listeners) {
            // The session reports (current, max) and listeners receive (layout, position), so max
            // becomes the layout: current 2 of max 4 arrives as layout 4, position 2.
            listener.onPositionChanged(this, max, current);
        }
    }

    @Override
    public void onDisconnectRequested(ProjectorSession projectorSession) {
        onStatusChanged();
    }

    @Override
    public void onStartDisplayRequested(ProjectorSession projectorSession, int width, int height) {
        onStatusChanged();
    }

    @Override
    public void onStopDisplayRequested(ProjectorSession projectorSession) {
        onStatusChanged();
    }

    /**
     * The request callbacks pass no data on; width and height are dropped, and listeners must read
     * the state back from the session.
     */
    private void onStatusChanged() {
        for (Listener listener : listeners) {
            listener.onStatusChanged(this);
        }
    }
}
