package com.example.SimpleGroupsAndClaims;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Console;
import org.bukkit.Server;

/** The stand-in server with the plug-in loaded from its plugin.yml, driven by console lines. */
final class Session {
    private final File folder;
    /**
     * Everything the server prints collects here until run reads and clears it, so each run
     * returns only its own output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;
    private Console console;

    Session(File folder) throws Exception {
        this.folder = folder;
        start();
    }

    void start() throws Exception {
        // Each start makes a new Server printing into the same buffer; only the folder, and what
        // the plug-in saved in it, carries over.
        server = new Server(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        console = new Console(server);
    }

    void stop() {
        server.stop();
    }

    /** Stops the server and starts it anew in the same folder. */
    void restart() throws Exception {
        stop();
        start();
    }

    /** Runs the lines of a session and returns what was printed since the last call. */
    String run(String lines) {
        for (String line : lines.split("\n")) {
            console.run(line);
        }
        String out = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return out;
    }

    /** Whether the plug-in cancelled the event of this one line. */
    boolean cancels(String line) {
        // The console prints cancelled on a line of its own for every event a handler cancelled.
        return run(line).contains("cancelled\n");
    }

    /** Replaces text in the plug-in's config.yml, for a later /g reload or start. */
    void editConfig(String from, String to) throws IOException {
        Path config = file("config.yml").toPath();
        // Plain text replacement of every match; the YAML is not parsed, so from must match the
        // saved text exactly.
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    File file(String name) {
        return new File(folder, "plugins/SimpleGroupsAndClaims/" + name);
    }

    /**
     * Each text is checked on its own, and the whole output goes into the failure message.
     */
    static void has(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), () -> "missing <" + text + "> in:\n" + out);
        }
    }

    static void lacks(String out, String... unexpected) {
        for (String text : unexpected) {
            assertFalse(out.contains(text), () -> "unexpected <" + text + "> in:\n" + out);
        }
    }
}
