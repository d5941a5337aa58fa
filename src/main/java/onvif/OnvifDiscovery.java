/*
 * Runs a one-shot ONVIF WS-Discovery probe on its own thread: the constructor loads the probe.xml
 * asset, and run(), started through Thread.start(), sends it by UDP to targetAddress and gathers
 * the parsed replies. The listener receives the list on this discovery thread once collection
 * ends. It is called even when the probe failed to load or the socket failed, in which case the
 * list may be empty or partial.
 */
package onvif;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;

import model.CameraInfo;
import parser.ProbeResponseParser;

public class OnvifDiscovery extends Thread {

    private static String TAG = "OnvifSdk";

    public interface DiscoveryListener {
        void onDevicesFound(ArrayList<CameraInfo> probeInfos);
    }
    private DiscoveryListener listener;
    private byte[] probeXml;
    /**
     * Set only when reading probe.xml returned at least one byte; if false, run() skips the
     * network and reports an empty list.
     */
    private boolean probeLoaded = false;
    private String targetAddress;

    public OnvifDiscovery(Context context, String targetAddress, DiscoveryListener listener) {
        this.listener = listener;
        this.targetAddress = targetAddress;
        InputStream in = null;
        try {
            in = context.getAssets().open("probe.xml");
            probeXml = new byte[in.available()];
            probeLoaded = (in.read(probeXml) > 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        ArrayList ret = new ArrayList<>();
        DatagramSocket sock = null;
        int ONVIF_MULTICAST_PORT = 3702;
        int BUFFER_SIZE = 16*1024;
        int TIMEOUT = 4000;
        byte[] buffer = new byte[BUFFER_SIZE];
        if (probeLoaded) {
            try {
                // Created unbound so that reuse-address can be set before binding to local port
                // 3702, where replies to the standard discovery port arrive; broadcast is enabled
                // so targetAddress may be a broadcast address.
                sock = new DatagramSocket(null);
                sock.setReuseAddress(true);
                sock.setSoTimeout(TIMEOUT);
                sock.setBroadcast(true);
                SocketAddress localSock = new InetSocketAddress(ONVIF_MULTICAST_PORT);
                sock.bind(localSock);

                DatagramPacket dgram = new DatagramPacket(probeXml, probeXml.length);
                dgram.setAddress(InetAddress.getByName(targetAddress));
                dgram.setPort(ONVIF_MULTICAST_PORT);

                sock.send(dgram);
                DatagramPacket dpack = new DatagramPacket(buffer, BUFFER_SIZE);
                long t1 = System.currentTimeMillis();
                long t2 = System.currentTimeMillis();
                // collect responses until the timeout elapses or receive times out
                while ( t2 - t1 < TIMEOUT ) {
                    // Each receive waits up to TIMEOUT ms, and a SocketTimeoutException ends
                    // collection through the catch; because elapsed time is checked only between
                    // replies, the whole phase can last close to twice TIMEOUT.
                    sock.receive(dpack);
                    String response = new String(dpack.getData(), 0, dpack.getLength());
                    Log.v(TAG, response);
                    ret.add(ProbeResponseParser.parse(response));
                    t2 = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (sock != null)
                    sock.close();
            }
        }

        if (listener != null) {
            listener.onDevicesFound(ret);
        }
    }
}
