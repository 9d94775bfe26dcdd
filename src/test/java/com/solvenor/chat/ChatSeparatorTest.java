/*
 * Writes a config file that sets the chat separator before any test runs, starts an example host
 * in a temporary world, and checks that a chat line Bob receives from Alice uses that separator.
 * The config file is deleted after all tests.
 */
package com.solvenor.chat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MESSAGE_SEPARATOR from config/solvenor.toml between the name and the message in chat. */
class ChatSeparatorTest {
    private static final Path CONFIG = Path.of("config", "solvenor.toml");

    @BeforeAll
    static void writeConfig() throws IOException {
        Files.createDirectories(CONFIG.getParent());
        // The path is relative to the working directory, and the quotes keep the spaces around >>
        // as part of the value.
        Files.writeString(CONFIG, "MESSAGE_SEPARATOR = \" >> \"\n");
    }

    @AfterAll
    static void removeConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    @Test
    void changedSeparatorShowsInChat(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice", "join Bob");
        // The expected line is the receiver in brackets, then the sender, the configured separator
        // and the message.
        assertTrue(host.run("Alice: hello").contains("[Bob] Alice >> hello"));
    }
}
