package setup;

/**
 * Stand-in for the analytics library's tracker settings; the stand-in tracker takes them as they
 * are.
 */
public class TrackerConfig {
}
