package event;

/**
 * Posted on the EventBus when the phone's sound starts or stops going to the device.
 */
public class AudioStateEvent {
    private final boolean enabled;

    public AudioStateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
