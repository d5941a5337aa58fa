/*
 * Builds each SOAP envelope by hand, posts it to the control path the device info gives for the
 * service, and reads the whole reply as UTF-8 text; callers then pick single values from it with
 * value. connect and disconnect only flip a flag that call checks, so nothing touches the network
 * until an action runs. Every action addresses instance 0.
 */
package dlna;

import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.network.HttpClient2;

/**
 * The UPnP control of one DLNA media renderer: SOAP actions of its AVTransport and
 * RenderingControl services.
 */
public class DlnaConnection {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Applied separately to connecting and to reading, so each of the two may wait up to five
     * seconds.
     */
    private static final int TIMEOUT_MS = 5000;

    private final DlnaDeviceInfo device;
    private boolean connected;

    public DlnaConnection(DlnaDeviceInfo device) {
        this.device = device;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    /**
     * Escapes the XML text characters so values such as DIDL-Lite metadata can sit inside an
     * element; the ampersand is replaced first so the entities added afterwards are not escaped
     * again.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Calls one action with its arguments (name, value, ...) and returns the answer's body.
     */
    private String call(String service, String controlPath, String action, String... arguments) throws IOException {
        // Without connect, every action fails here before any request is made.
        if (!connected) {
            throw new IOException("not connected");
        }
        StringBuilder args = new StringBuilder("<InstanceID>0</InstanceID>");
        // Arguments come as name/value pairs after the fixed InstanceID, so the array must have an
        // even length or the last name throws ArrayIndexOutOfBoundsException; only values are
        // escaped, not names.
        for (int i = 0; i < arguments.length; i += 2) {
            args.append('<').append(arguments[i]).append('>').append(escape(arguments[i + 1])).append("</").append(arguments[i]).append('>');
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        // The control path from the device description is appended to the base URL as it stands.
        HttpURLConnection http = (HttpURLConnection) new URL(device.getBaseUrl() + controlPath).openConnection();
        http.setConnectTimeout(TIMEOUT_MS);
        http.setReadTimeout(TIMEOUT_MS);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // UPnP control requires the SOAPAction header to be the quoted service type and action
        // joined by '#'.
        http.setRequestProperty("SOAPAction", "\"" + service + "#" + action + "\"");
        try (OutputStream out = http.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails, including a UPnP fault reply, whose body is then not
        // read.
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(action + " answered " + http.getResponseCode());
        }
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            HttpClient2.copyStream(in, body);
            return body.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The text of one element of an answer, or "" where it has none.
     */
    public static String value(String answer, String element) {
        // The element name goes into the pattern unquoted, and only text without child tags
        // matches; the first match wins and its text is returned with entities left as they are.
        // Example: value("<CurrentVolume>25</CurrentVolume>", "CurrentVolume") gives "25".
        Matcher matcher = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(answer);
        return matcher.find() ? matcher.group(1) : "";
    }

    private String transport(String action, String... arguments) throws IOException {
        return call(AV_TRANSPORT, device.getParameter("avtransport"), action, arguments);
    }

    public void setAVTransportURI(String url, String metadata) throws IOException {
        transport("SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", metadata);
    }

    public void play() throws IOException {
        // Speed 1 asks for normal playback speed.
        transport("Play", "Speed", "1");
    }

    public void pause() throws IOException {
        transport("Pause");
    }

    public void stop() throws IOException {
        transport("Stop");
    }

    /**
     * @param target the time to go to, as "h:mm:ss"
     */
    public void seek(String target) throws IOException {
        // REL_TIME seeks within the current track, so "0:01:30" goes ninety seconds in.
        transport("Seek", "Unit", "REL_TIME", "Target", target);
    }

    /**
     * The answer of GetPositionInfo, with RelTime and TrackDuration.
     */
    public String getPositionInfo() throws IOException {
        return transport("GetPositionInfo");
    }

    /**
     * PLAYING, PAUSED_PLAYBACK, STOPPED, TRANSITIONING or NO_MEDIA_PRESENT.
     */
    public String getTransportState() throws IOException {
        return value(transport("GetTransportInfo"), "CurrentTransportState");
    }

    public int getVolume() throws IOException {
        // A reply without CurrentVolume yields "", which Integer.parseInt rejects with
        // NumberFormatException.
        return Integer.parseInt(value(call(RENDERING_CONTROL, device.getParameter("renderingcontrol"), "GetVolume", "Channel", "Master"), "CurrentVolume"));
    }

    public void setVolume(int volume) throws IOException {
        // The volume is sent as decimal text on the Master channel; the renderer decides which
        // range it accepts.
        call(RENDERING_CONTROL, device.getParameter("renderingcontrol"), "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(volume));
    }
}
