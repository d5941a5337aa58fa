package parser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.CameraInfo;

/**
 * Reads what ONVIF cameras answer: a WS-Discovery probe match gives the camera's name (its "name"
 * scope, else its address) and the host and port of its device service (its first XAddr).
 */
public abstract class ProbeResponseParser {

    public static CameraInfo parse(String response) throws UnsupportedEncodingException {
        String address = value(response, "XAddrs").trim().split("\\s+")[0];
        String host = URI.create(address).getRawAuthority();
        Matcher name = Pattern.compile("onvif://www\\.onvif\\.org/name/(\\S+)").matcher(value(response, "Scopes"));
        return new CameraInfo(name.find() ? URLDecoder.decode(name.group(1), "UTF-8") : host, host);
    }

    /**
     * The text of the first element of this local name, whatever its namespace prefix, or "".
     */
    public static String value(String xml, String name) {
        Matcher element = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return element.find() ? element.group(1) : "";
    }
}
