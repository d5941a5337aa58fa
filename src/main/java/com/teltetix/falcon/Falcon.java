/*
 * One Falcon per kind, shared through forKind, owns a UDP socket and a search thread while a
 * search runs. startSearch clears the known devices and starts the thread, which sends its query
 * once a second and waits 250 ms at a time for answers. It turns each answer into a ProjectorInfo
 * keyed by address and port, and drops devices unheard for too long. Listeners hear of changes on
 * the search thread, and found listeners hear of every answer on the main thread; both lists are
 * copied under the lock and called outside it. stopSearch ends the thread by interrupting it and
 * closing its socket.
 */
package com.teltetix.falcon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.teltetix.iezvu.app.Application;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the app's own projectors and dongles on the network, and the devices of the other families
 * that take the same search. While searching it sends a search datagram of its kind to port 63630
 * of the search address every second; each device of that kind answers with its name, its session
 * port (2425) and its parameters. A device not heard for four seconds is removed.
 * The search address is the broadcast address, or the setting "device_search_address" in
 * MiteNorSettings.
 */
public class Falcon {
    public static final int SEARCH_PORT = 63630;
    public static final int DISPLAY_PORT = 2425;
    private static final String TAG = "Falcon";
    private static final long SEARCH_INTERVAL_MS = 1000;
    private static final long LOST_AFTER_MS = 4000;

    /**
     * One shared search per kind; forKind creates it on first use.
     */
    private static final Map<String, Falcon> instances = new HashMap<>();

    private final String kind;

    private final List<ProjectorListener> listeners = new ArrayList<>();
    private final List<ProjectorFoundListener> foundListeners = new ArrayList<>();
    /**
     * Insertion order, so getProjectors lists devices in the order they first answered; an answer
     * from a known key replaces the info without moving it.
     */
    private final Map<String, ProjectorInfo> projectors = new LinkedHashMap<>();
    /**
     * When each key last answered, in milliseconds; removeLost reads it.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    private Thread searchThread;
    private DatagramSocket socket;

    public interface ProjectorListener {
        void onProjectorAdded(Falcon falcon, ProjectorInfo projectorInfo);

        void onProjectorRemoved(Falcon falcon, ProjectorInfo projectorInfo);
    }

    /**
     * The search for the app's own devices.
     */
    public static Falcon getInstance() {
        return forKind("mitenor");
    }

    /**
     * The search for the devices of one kind: "mitenor" for the app's own, or another family such
     * as "androidrx".
     */
    public static synchronized Falcon forKind(String kind) {
        Falcon falcon = instances.get(kind);
        if (falcon == null) {
            falcon = new Falcon(kind);
            instances.put(kind, falcon);
        }
        return falcon;
    }

    protected Falcon(String kind) {
        this.kind = kind;
    }

    public synchronized void addProjectorListener(ProjectorListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeProjectorListener(ProjectorListener listener) {
        listeners.remove(listener);
    }

    public synchronized void addProjectorFoundListener(ProjectorFoundListener listener) {
        // Unlike addProjectorListener, this adds a found listener that is already present only
        // once.
        if (!foundListeners.contains(listener)) {
            foundListeners.add(listener);
        }
    }

    public synchronized void removeProjectorFoundListener(ProjectorFoundListener listener) {
        foundListeners.remove(listener);
    }

    public ArrayList<ProjectorInfo> getProjectorList() {
        return getProjectors();
    }

    public synchronized ArrayList<ProjectorInfo> getProjectors() {
        // A copy, so callers may keep or change it while the search goes on.
        return new ArrayList<>(projectors.values());
    }

    public void startSearch() {
        startSearch(null);
    }

    /**
     * With a password, only the devices whose passcode it is answer. The devices found before are
     * forgotten.
     */
    public synchronized void startSearch(final String password) {
        // Stopping first leaves at most one search thread and socket per Falcon; the lock is
        // reentrant, so calling stopSearch here is allowed.
        stopSearch();
        // A new search reports every device that answers it, as newly added.
        projectors.clear();
        lastSeen.clear();
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // receive waits at most 250 ms, so the loop gets back to its send schedule and its
            // interrupt check several times a second.
            socket.setSoTimeout(250);
        } catch (IOException e) {
            Log.e(TAG, "no search socket: " + e);
            // Without a socket no thread starts, and the device list stays empty.
            return;
        }
        // The thread keeps its own reference, so a later search that replaces the field never
        // hands it the new socket.
        final DatagramSocket searchSocket = socket;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                search(searchSocket, password);
            }
        }, "Falcon search " + kind);
        searchThread.start();
    }

    public synchronized void stopSearch() {
        if (searchThread != null) {
            searchThread.interrupt();
            // Closing the socket wakes a thread blocked in receive, which then leaves through the
            // IOException path without logging.
            socket.close();
            searchThread = null;
            socket = null;
        }
    }

    protected InetAddress getSearchAddress() throws IOException {
        Context context = Application.getAppContext();
        // The default is the limited broadcast address.
        String address = context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE)
                .getString("device_search_address", "255.255.255.255");
        return InetAddress.getByName(address);
    }

    private void search(DatagramSocket searchSocket, String password) {
        // An answer longer than 4096 bytes is cut at that length; the cut text then fails to parse
        // and is skipped.
        byte[] buffer = new byte[4096];
        long nextSearch = 0;
        try {
            // The query is built once: {"search": kind}, plus the password when one was given.
            JSONObject query = new JSONObject().put("search", kind);
            if (password != null) {
                query.put("password", password);
            }
            byte[] request = query.toString().getBytes(StandardCharsets.UTF_8);
            InetAddress searchAddress = getSearchAddress();
            while (!Thread.currentThread().isInterrupted()) {
                long now = System.currentTimeMillis();
                // nextSearch starts at 0, so the first query goes out at once; after that one goes
                // out each second, checked between receive timeouts.
                if (now >= nextSearch) {
                    searchSocket.send(new DatagramPacket(request, request.length, searchAddress, SEARCH_PORT));
                    nextSearch = now + SEARCH_INTERVAL_MS;
                    // Lost devices are only checked when a query goes out, so a device last heard
                    // at 10 000 ms is removed at the first check after 14 000, about 4 to 5
                    // seconds later.
                    removeLost(now);
                }
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    searchSocket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // No answer within the timeout: back to the send check.
                    continue;
                }
                try {
                    JSONObject answer = new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
                    // The packet's address is the device's; its port defaults to 2425, and a
                    // missing name makes the answer invalid.
                    found(new ProjectorInfo(reply.getAddress(), answer.optInt("port", DISPLAY_PORT),
                            answer.getString("name"), answer.optJSONObject("parameters")));
                } catch (JSONException e) {
                    Log.w(TAG, "not a device's answer: " + e);
                }
            }
        } catch (IOException | JSONException e) {
            // Reached when the socket closes or when sending or resolving the address fails; only
            // a socket still open is an error worth logging, since stopSearch closes it.
            if (!searchSocket.isClosed()) {
                Log.e(TAG, "search stopped: " + e);
            }
        }
    }

    private void found(ProjectorInfo info) {
        boolean added;
        List<ProjectorListener> toTell;
        List<ProjectorFoundListener> toTellFound;
        synchronized (this) {
            // Any answer refreshes the device's info and last-seen time, but only a new key counts
            // as added.
            added = !projectors.containsKey(info.getKey());
            projectors.put(info.getKey(), info);
            lastSeen.put(info.getKey(), System.currentTimeMillis());
            // The listener lists are copied under the lock and called outside it, so a listener
            // may add or remove listeners during a callback.
            toTell = new ArrayList<>(listeners);
            toTellFound = new ArrayList<>(foundListeners);
        }
        tellFound(toTellFound, info);
        if (added) {
            for (ProjectorListener listener : toTell) {
                // Added events run on the search thread; receivers must switch threads themselves
                // to touch views.
                listener.onProjectorAdded(this, info);
            }
        }
    }

    /**
     * The older screens hear of each answer on the main thread.
     */
    private void tellFound(final List<ProjectorFoundListener> toTell, final ProjectorInfo info) {
        if (toTell.isEmpty()) {
            return;
        }
        // Each answer is one post to the main looper, so a device answering every query means a
        // post a second while the search runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ProjectorFoundListener listener : toTell) {
                    listener.onProjectorFound(Falcon.this, info);
                }
            }
        });
    }

    private void removeLost(long now) {
        List<ProjectorInfo> lost = new ArrayList<>();
        List<ProjectorListener> toTell;
        synchronized (this) {
            for (Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> entry = it.next();
                if (now - entry.getValue() > LOST_AFTER_MS) {
                    it.remove();
                    // Removing through the iterator keeps the loop valid, and the info leaves
                    // projectors at the same time, keeping both maps on the same keys.
                    lost.add(projectors.remove(entry.getKey()));
                }
            }
            toTell = new ArrayList<>(listeners);
        }
        // Removed events, like added ones, run on the search thread.
        for (ProjectorInfo info : lost) {
            for (ProjectorListener listener : toTell) {
                listener.onProjectorRemoved(this, info);
            }
        }
    }

    /**
     * A device that answered the search: where it is, its name and what it announced.
     */
    public static class ProjectorInfo implements Parcelable, Comparable<ProjectorInfo> {
        private final InetAddress address;
        private final int port;
        private final String name;
        /**
         * Every value is kept as text: optString turns a number 3 into "3", which getStatus and
         * supportsAudio parse back.
         */
        private final Map<String, String> parameters = new HashMap<>();

        public ProjectorInfo(InetAddress address, int port, String name, JSONObject parameters) {
            this.address = address;
            this.port = port;
            this.name = name;
            if (parameters != null) {
                for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    this.parameters.put(key, parameters.optString(key));
                }
            }
        }

        /**
         * Reads the fields in the order writeToParcel writes them; changing one means changing
         * both.
         */
        protected ProjectorInfo(Parcel in) {
            address = (InetAddress) in.readSerializable();
            port = in.readInt();
            name = in.readString();
            in.readMap(parameters, null);
        }

        public InetAddress getAddress() {
            return address;
        }

        public int getPort() {
            return port;
        }

        public String getProjectorName() {
            return name;
        }

        /**
         * A parameter that the device announced, or null.
         */
        public String getParameter(String key) {
            return parameters.get(key);
        }

        /**
         * The version of the device's server ("srcvers"), or null.
         */
        public String getVersion() {
            return getParameter("srcvers");
        }

        public String getServerVersion() {
            return getVersion();
        }

        public String getVendor() {
            return getParameter("vendor");
        }

        public String getId() {
            return getParameter("deviceid");
        }

        /**
         * The device's "status": 0 while it takes no one; a device that announces none is 1.
         */
        public int getStatus() {
            String status = getParameter("status");
            // No status gives 1, so the device counts as available; "0" makes isAvailable false.
            return status == null ? 1 : Integer.parseInt(status);
        }

        public boolean isAvailable() {
            return getStatus() != 0;
        }

        /**
         * The device's passcode ("passcode"), or null where it takes anyone.
         */
        public String getPasscode() {
            return getParameter("passcode");
        }

        public boolean isPasscodeFree() {
            String passcode = getPasscode();
            // An empty passcode counts as none.
            return passcode == null || passcode.isEmpty();
        }

        /**
         * The version of the search's answer: 1, whose answers carry the device's parameters
         * (its vendor among them).
         */
        public int getDiscoveryProtocol() {
            // Always 1 for this class.
            return 1;
        }

        /**
         * Devices sort by name, then by where they are.
         */
        @Override
        public int compareTo(ProjectorInfo other) {
            int byName = String.valueOf(name).compareTo(String.valueOf(other.name));
            return byName != 0 ? byName : getKey().compareTo(other.getKey());
        }

        /**
         * Whether the device plays music: the music bit (0x04) of its services
         * ("mitenor.service.android", hex); a device that announces none is taken to.
         */
        public boolean supportsAudio() {
            String services = getParameter("mitenor.service.android");
            // Services "1C" give 0x1C & 0x04 = 4, so audio is supported; "3" gives 0, so it is
            // not.
            return services == null || (Long.parseLong(services, 16) & 0x04) != 0;
        }

        public Map<String, String> getParameters() {
            // A copy, so the info's own map can't be changed through it.
            return new HashMap<>(parameters);
        }

        String getKey() {
            // Address and port form the identity used by the maps, equals and hashCode; the name
            // plays no part.
            return address.getHostAddress() + ":" + port;
        }

        /**
         * Sends the device a remote control's key (its code), over the device's session, off the
         * caller's thread.
         */
        public void sendKey(final int code) {
            // Each key gets a thread of its own, so the caller never blocks; a failure is only
            // logged, and the caller gets no result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        session.SessionPool.obtain(address, ProjectorInfo.this).sendControl("key", code);
                    } catch (IOException e) {
                        Log.w(TAG, "key " + code + " not sent: " + e);
                    }
                }
            }).start();
        }

        @Override
        public boolean equals(Object other) {
            // Two infos with the same address and port are equal even if their names or parameters
            // differ.
            return other instanceof ProjectorInfo && ((ProjectorInfo) other).getKey().equals(getKey());
        }

        @Override
        public int hashCode() {
            return getKey().hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // InetAddress is Serializable, so it goes into the parcel that way.
            out.writeSerializable(address);
            out.writeInt(port);
            out.writeString(name);
            out.writeMap(parameters);
        }

        public static final Creator<ProjectorInfo> CREATOR = new Creator<ProjectorInfo>() {
            public ProjectorInfo createFromParcel(Parcel in) {
                return new ProjectorInfo(in);
            }

            public ProjectorInfo[] newArray(int size) {
                return new ProjectorInfo[size];
            }
        };
    }
}
