package hostrequest;

/**
 * The host's answer to another phone that asks for the full screen: allow or deny; cancel when
 * the prompt goes away unanswered.
 */
public interface HostRequestCallback {
    void onAllow();

    void onDeny();

    void onCancel();
}
