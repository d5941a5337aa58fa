package connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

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
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (ConnectionListener listener : listeners) {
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
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void unregister(ConnectionListener listener) {
        listeners.remove(listener);
    }
}
