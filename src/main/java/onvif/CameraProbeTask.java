package onvif;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.network.HttpClient2;
import model.CameraInfo;
import parser.ProbeResponseParser;

/**
 * Signs in to a camera that the search found: its device service (the host and port of the probe
 * match, at ONVIF's /onvif/device_service) is asked for its make and model, its media profiles and
 * the stream URI of the first one, each request signed with the camera's user and password
 * (WS-Security UsernameToken, password digest). The callback gets the camera with its stream URI,
 * or the camera's refusal.
 */
public class CameraProbeTask extends Thread {

    public interface CameraProbeCallback {
        void onProbeResult(boolean success, CameraInfo info, String errMsg);
    }

    private final CameraInfo info;
    private final Context context;
    private final CameraProbeCallback callback;

    public CameraProbeTask(CameraInfo info, Context context, CameraProbeCallback callback) {
        this.info = info;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String device = request(ProbeXmlBuilder.buildProbeXml("onvif_device_information.xml", context, info, false, security()));
            info.setManufacturer(ProbeResponseParser.value(device, "Manufacturer"));
            info.setModel(ProbeResponseParser.value(device, "Model"));
            String profiles = request(ProbeXmlBuilder.buildProbeXml("onvif_profiles.xml", context, info, true, security()));
            Matcher token = Pattern.compile("<(?:\\w+:)?Profiles\\s[^>]*token=\"([^\"]*)\"").matcher(profiles);
            if (!token.find()) {
                throw new IOException("The camera has no media profile");
            }
            String[] args = Arrays.copyOf(security(), 5);
            args[4] = token.group(1);
            String stream = request(ProbeXmlBuilder.buildProbeXml("onvif_stream_uri.xml", context, info, true, args));
            info.setStreamUri(ProbeResponseParser.value(stream, "Uri"));
            callback.onProbeResult(true, info, null);
        } catch (IOException e) {
            callback.onProbeResult(false, info, e.getMessage());
        }
    }

    /**
     * The user, password digest (SHA-1 of nonce, creation time and password), nonce and creation
     * time of a UsernameToken.
     */
    private String[] security() throws IOException {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes("UTF-8"));
            sha1.update((info.getPassword() == null ? "" : info.getPassword()).getBytes("UTF-8"));
            return new String[]{info.getUsername() == null ? "" : info.getUsername(),
                    Base64.encodeToString(sha1.digest(), Base64.NO_WRAP), Base64.encodeToString(nonce, Base64.NO_WRAP), created};
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Posts a SOAP request to the camera's device service; a refusal is thrown with the fault's
     * reason.
     */
    private String request(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + info.getIp() + "/onvif/device_service").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        boolean answered = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = answered ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                HttpClient2.copyStream(in, answer);
            }
        }
        if (!answered) {
            throw new IOException(ProbeResponseParser.value(answer.toString("UTF-8"), "Text"));
        }
        return answer.toString("UTF-8");
    }
}
