package events;

/**
 * A sign-in result that another screen posts on the EventBus: its type (1 for a WeChat sign-in),
 * its status (0 for success) and the code that it gave.
 */
public class PlaybackEvent {
    private final int type;
    private final int status;
    private final String token;

    public PlaybackEvent(int type, int status, String token) {
        this.type = type;
        this.status = status;
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
