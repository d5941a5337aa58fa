package logging;

/**
 * One line of the debug history: what happened and its details.
 */
public class LogEntry {
    private final String title;
    private final String content;

    public LogEntry(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return title + ": " + content;
    }
}
