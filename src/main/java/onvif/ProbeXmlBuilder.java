/*
 * Builds a probe message by loading a template asset as UTF-8 and filling its format specifiers
 * with String.format.
 */
package onvif;

import android.content.Context;

import model.CameraInfo;
import model.ProbeInfo;
import parser.ProbeMatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class ProbeXmlBuilder {

    public static String buildProbeXml(String probeTemplate, Context context, CameraInfo info, boolean useModelName, String... args) throws IOException {
        InputStream in;
        in = context.getAssets().open(probeTemplate);
        String probeXml = "";
        try {
            byte[] buff = new byte[in.available()];
            if (in.read(buff) > 0) {
                probeXml = new String(buff, "utf-8");
            }
        } finally {
            in.close();
        }
        // With useModelName, the four arguments of the ProbeInfo matched by manufacturer and model
        // come first and any extra args follow, so template positions 1 to 4 take the probe values
        // and 5 onward take args; when no ProbeInfo matches, the template is returned unformatted.
        if (useModelName) {
            ProbeInfo probeInfo = ProbeMatcher.find(info.getManufacturer(), info.getModel());
            if (probeInfo != null) {
                if (args.length > 0) {
                    ArrayList<Object> values = new ArrayList<>();
                    values.add(probeInfo.getFirstFormatArg());
                    values.add(probeInfo.getSecondFormatArg());
                    values.add(probeInfo.getThirdFormatArg());
                    values.add(probeInfo.getFourthFormatArg());
                    values.addAll(Arrays.asList(args));
                    probeXml = String.format(probeXml, values.toArray());
                }
                else {
                    probeXml = String.format(probeXml, probeInfo.getFirstFormatArg(), probeInfo.getSecondFormatArg(), probeInfo.getThirdFormatArg(), probeInfo.getFourthFormatArg());
                }
            }
        }
        else {
            // Without useModelName only args fill the template, and the CameraInfo is not read.
            probeXml = String.format(probeXml, Arrays.asList(args).toArray());
        }

        return probeXml;
    }
}
