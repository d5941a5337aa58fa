package internal;

import okhttp3.internal.Util;

public abstract class NamedRunnable implements Runnable {
    protected final String threadName;

    public NamedRunnable(String format, Object... args) {
        this.threadName = Util.format(format, args);
    }

    protected abstract void execute();

    // Runs under the formatted thread name and restores the previous name afterwards.
    @Override // java.lang.Runnable
    public final void run() {
        String name = Thread.currentThread().getName();
        // The finally block restores the old name even if execute throws, so a reused thread does
        // not keep this name.
        Thread.currentThread().setName(this.threadName);
        try {
            execute();
        } finally {
            Thread.currentThread().setName(name);
        }
    }
}
