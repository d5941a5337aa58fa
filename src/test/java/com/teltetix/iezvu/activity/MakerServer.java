package com.teltetix.iezvu.activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs the maker's-server stand-in (stubs/maker_server.py) on a free port of this machine.
 */
final class MakerServer implements AutoCloseable {
    final String baseUrl;
    final File log;
    private final Process process;

    MakerServer(String... options) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        log = File.createTempFile("maker_server", ".log");
        String[] command = {"python3", "stubs/maker_server.py", "--port", String.valueOf(port), "--log", log.getPath()};
        String[] all = new String[command.length + options.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(options, 0, all, command.length, options.length);
        process = new ProcessBuilder(all).redirectErrorStream(true).start();
        // The server prints one line once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        baseUrl = "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
