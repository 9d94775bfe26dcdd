/*
 * Checks ban records through /banlist. Two bans made by Alice are listed with who banned, when,
 * and the reason or expiry. /unban then removes Bob from both the server's own ban list and the
 * listing. The second test seeds a truncated ban file in the world folder and shows that the host
 * starts with no bans and still records new ones.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.server.players.NameAndId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ban and /tempban entries in /banlist, and /unban clearing both the server's list and the record. */
class BanListTest {
    /**
     * Local time to the minute, the precision at which listed dates are compared.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * True when one line contains every part, in any order.
     */
    private static boolean hasLine(List<String> lines, String... parts) {
        return lines.stream().anyMatch(line -> List.of(parts).stream().allMatch(line::contains));
    }

    @Test
    void playerBansAreListedAndUnbanRemovesBoth(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 4");
        // The bans are made between before and after. If the minute changes in between, the listed
        // time can match either, which is why the date checks below accept both.
        Instant before = Instant.now();
        host.run("Alice: /ban Bob griefing", "Alice: /tempban Carl 1d");
        Instant after = Instant.now();
        List<String> list = host.run("Alice: /banlist");
        assertTrue(list.contains("[Alice] Banned players (2):"));
        assertTrue(hasLine(list, "Bob (", "banned by Alice", "permanent", "reason: griefing"));
        String on = "on " + DATE.format(before);
        assertTrue(hasLine(list, "Bob (", on) || hasLine(list, "Bob (", "on " + DATE.format(after)));
        assertTrue(hasLine(list, "Carl (", "banned by Alice", "expires " + DATE.format(before.plus(Duration.ofDays(1))))
                || hasLine(list, "Carl (", "expires " + DATE.format(after.plus(Duration.ofDays(1)))));

        assertTrue(host.run("Alice: /unban Bob").contains("[Alice] Unbanned Bob"));
        // Also checks the server's own ban list, using the offline identity built from the name
        // Bob.
        assertFalse(host.server().getPlayerList().getBans().isBanned(NameAndId.createOffline("Bob")));
        list = host.run("Alice: /banlist players");
        assertTrue(list.contains("[Alice] Banned players (1):"));
        assertFalse(hasLine(list, "Bob ("));
        assertTrue(hasLine(list, "Carl ("));
    }

    @Test
    void malformedBanFileReadsAsNoBans(@TempDir Path world) throws IOException {
        Files.createDirectories(world.resolve("solvenor/bans"));
        // Cut-off JSON that cannot be parsed.
        Files.writeString(world.resolve("solvenor/bans/banned_players.json"), "[{\"uuid\":");
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 4");
        assertTrue(host.run("Alice: /ban Bob", "Alice: /banlist").contains("[Alice] Banned players (1):"));
    }
}
