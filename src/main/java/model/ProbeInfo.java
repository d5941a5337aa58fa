package model;

/**
 * What a camera's media requests carry (ProbeXmlBuilder fills them in first): the media service's
 * namespace, the schema's namespace, the stream type and the transport protocol.
 */
public class ProbeInfo {
    private final String mediaNamespace;
    private final String schemaNamespace;
    private final String streamType;
    private final String protocol;

    public ProbeInfo(String mediaNamespace, String schemaNamespace, String streamType, String protocol) {
        this.mediaNamespace = mediaNamespace;
        this.schemaNamespace = schemaNamespace;
        this.streamType = streamType;
        this.protocol = protocol;
    }

    public String getFirstFormatArg() {
        return mediaNamespace;
    }

    public String getSecondFormatArg() {
        return schemaNamespace;
    }

    public String getThirdFormatArg() {
        return streamType;
    }

    public String getFourthFormatArg() {
        return protocol;
    }
}
