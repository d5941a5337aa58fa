/*
 * A single app-wide instance registers one receiver for the connectivity broadcast and fans each
 * broadcast out to its listeners without saying what changed. register must run before
 * getThemeData can answer, because register is what stores the application context; earlier calls
 * get null. Listeners added before registration hear nothing until it happens.
 */
package connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;

import app.theme.ThemeContract;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the phone's network connection changes.
 */
public class ConnectionManager {

    public interface ConnectionListener {
        void onConnectionChanged();
    }

    private static final ConnectionManager instance = new ConnectionManager();

    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the synchronized register, so concurrent first calls register the receiver only
     * once.
     */
    private boolean registered;
    /**
     * The application context is kept rather than the caller's, so this singleton doesn't hold an
     * activity alive.
     */
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (ConnectionListener listener : listeners) {
                // Runs on the main thread, where the system delivers this receiver's broadcasts,
                // calling listeners in the order they were added.
                listener.onConnectionChanged();
            }
        }
    };

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Starts watching the network, once for the whole app.
     */
    public synchronized void register(Context context) {
        if (!registered) {
            this.context = context.getApplicationContext();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * This only removes the listener; the receiver stays registered for the life of the app.
     */
    public void unregister(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * The connected device's theme as the app keeps it (the "MiteNor" row of ThemeProvider), or
     * null while none is kept.
     */
    public String getThemeData() {
        if (context == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(ThemeContract.THEME_URI, new String[]{"theme_data"}, "device_name=?", new String[]{"MiteNor"}, null)) {
            // Only the first matching row counts. An empty result and a missing cursor both give
            // null, and try-with-resources closes the cursor either way.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
