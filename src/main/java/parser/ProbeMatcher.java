package parser;

import model.ProbeInfo;

/**
 * The values of a camera's media requests for its make and model: a camera that told both (its
 * device information) is asked as ONVIF's Profile S gives it (the ver10 media service, a unicast
 * RTSP stream); for one that didn't, there are none.
 */
public abstract class ProbeMatcher {
    private static final ProbeInfo PROFILE_S = new ProbeInfo("http://www.onvif.org/ver10/media/wsdl",
            "http://www.onvif.org/ver10/schema", "RTP-Unicast", "RTSP");

    public static ProbeInfo find(String manufacturer, String model) {
        return manufacturer == null || model == null ? null : PROFILE_S;
    }
}
