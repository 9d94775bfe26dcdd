/*
 * Runs short scripted sessions through ExampleHost on a temporary world folder and checks the
 * returned output lines for exact messages. Each test builds a new host per session, so every
 * later session checks what the world folder kept from the earlier ones. The tests cover mail sent
 * to an offline player, mail moved out of a user file written in the older layout, a failed move
 * that must leave that file intact, and the autosave in database mode.
 */
package com.solvenor.storage;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.config.ModConfig;
import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** User data (balance, nickname) beside mail, across restarts, and the database autosave from the server tick. */
class UserDataTest {
    /**
     * The failure message is built only when the check fails, and it lists the whole output so the
     * real wording can be compared.
     */
    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing <" + line + "> in " + out);
    }

    @Test
    void mailToOfflinePlayerKeepsTheirData(@TempDir Path world) {
        // Bob sets a nickname and the console gives him a balance before he leaves. The next two
        // sessions check that Ann's mail to the offline Bob neither replaces nor drops this data.
        new ExampleHost(world).run("join Bob 3", "Bob: /nick Bobby", "console: /eco set Bob 50", "quit Bob");
        has(new ExampleHost(world).run("join Ann", "Ann: /mail send Bob hi"), "[Ann] Mail sent to Bob.");
        List<String> out = new ExampleHost(world).run("join Bob", "Bob: /balance", "Bob: hello");
        has(out, "[Bob] Your balance: $50.00");
        has(out, "[Bob] Bobby: hello");
    }

    /** Bob's user file as older versions wrote it, with the given content. */
    private static void writeOldUserFile(Path world, String json) throws IOException {
        // This is the name-based (version 3) UUID of Bob's offline-mode string. The later joins
        // expect this file to be read as Bob's, so it must match the id the host gives him.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        Path userFile = world.resolve("solvenor/userdata/" + bob + ".json");
        Files.createDirectories(userFile.getParent());
        Files.writeString(userFile, json);
    }

    @Test
    void oldUserFileMailMovesOnceAndReadingKeepsTheData(@TempDir Path world) throws Exception {
        writeOldUserFile(world, "{\"balance\": 50.0, \"mail\": [{\"timestamp\": 1000, \"message\": \"old hello\"}]}");
        // Reading shows the old message, clearing empties the mailbox, and the second read
        // confirms it.
        List<String> out = new ExampleHost(world).run("join Bob", "Bob: /mail read", "Bob: /mail clear", "Bob: /mail read");
        has(out, "[Bob] Your mail (1):");
        assertTrue(out.stream().anyMatch(line -> line.endsWith("old hello")), out::toString);
        has(out, "[Bob] You have no mail.");
        // A fresh host must not copy the old user-file mail back in, and moving the mail must not
        // drop the balance kept in the same file.
        out = new ExampleHost(world).run("join Bob", "Bob: /mail read", "Bob: /balance");
        has(out, "[Bob] You have no mail.");
        has(out, "[Bob] Your balance: $50.00");
    }

    @Test
    void oldUserFileKeepsItsMailWhileTheMailFolderCannotBeWritten(@TempDir Path world) throws Exception {
        writeOldUserFile(world, "{\"mail\": [{\"timestamp\": 1000, \"message\": \"old hello\"}]}");
        // A plain file where the mail folder belongs makes creating that folder fail, so the move
        // cannot complete.
        Path mailFolder = Files.createFile(world.resolve("solvenor/mail"));
        assertThrows(UncheckedIOException.class, () -> new ExampleHost(world).run("join Bob"));
        Files.delete(mailFolder);
        // After the blocking file is gone, the old message must still be readable. So the failed
        // join did not empty the user file before the mail was stored elsewhere.
        List<String> out = new ExampleHost(world).run("join Bob", "Bob: /mail read");
        assertTrue(out.stream().anyMatch(line -> line.endsWith("old hello")), out::toString);
    }

    @Test
    void databaseAutosaveWithEmptyCachedEntriesKeepsTicking(@TempDir Path world) throws Exception {
        // This path is relative, so the config goes in the working directory and not in the
        // temporary world. The finally block therefore deletes it and reloads the config, which
        // keeps database mode out of other tests.
        Path config = Path.of("config", "solvenor.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[storage]\nuseDatabase = true\n");
        try {
            ModConfig.load();
            ExampleHost host = new ExampleHost(world);
            // Two players without data: /balance caches an empty entry for each.
            host.run("join Ann 2", "Ann: /balance " + UUID.randomUUID(), "Ann: /balance " + UUID.randomUUID());
            // These ticks are meant to reach the autosave, which then meets the two empty cached
            // entries. Only an exception fails this step.
            assertDoesNotThrow(() -> host.run("tick 6000", "tick"));
            // Without this check, the test would also pass in file mode without ever running the
            // database save.
            assertTrue(Files.exists(world.resolve("solvenor/database/solvenor.mv.db")), "not in database mode");
        } finally {
            Files.delete(config);
            ModConfig.load();
        }
    }
}
