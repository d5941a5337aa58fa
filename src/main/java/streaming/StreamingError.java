/*
 * Holds the code field that Gson fills in from a failed stream's JSON error.
 */
package streaming;

/**
 * The error log that the device gives with a failed stream, as JSON (read with Gson): its code.
 */
public class StreamingError {
    private String ercode;

    public String getErcode() {
        return ercode;
    }
}
