/*
 * Starts a python3 script from stubs/ as a child process, with its errors merged into its output,
 * and blocks until the script prints its first line, so a test talks to it only once it listens. A
 * test polls the script's log file with waitForLog, running its own Pause between reads, and then
 * closes it, which stops the process and waits for it to end; try-with-resources ties the
 * process's life to the test.
 */
package testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a stand-in of stubs/ on this machine for one test, logging to a file of its own.
 */
public final class StandIn implements AutoCloseable {
    public final File log;
    private final Process process;

    public StandIn(String script, String... options) throws IOException {
        log = File.createTempFile("stand-in", ".log");
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/" + script, "--log", log.getPath()));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    /**
     * The maker's-server stand-in on a free port; its base URL is http://127.0.0.1:PORT.
     */
    public static StandIn makerServer(int port, String... options) throws IOException {
        List<String> all = new ArrayList<>(Arrays.asList("--port", String.valueOf(port)));
        all.addAll(Arrays.asList(options));
        return new StandIn("maker_server.py", all.toArray(new String[0]));
    }

    /**
     * What the test does between two looks at the log (a pause, or the app's main looper at work).
     */
    public interface Pause {
        void run() throws Exception;
    }

    /**
     * The first line of the log that holds the text, waiting up to ten seconds for it.
     */
    public String waitForLog(String text, Pause pause) throws Exception {
        // Each round rereads the whole file, so a matching line written before this call is found
        // at once.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.contains(text)) {
                    return line;
                }
            }
            pause.run();
        }
        throw new AssertionError("the stand-in logged no " + text);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
