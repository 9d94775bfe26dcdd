/*
 * Tests flight and whois through an example host. Before each test Ann joins at level 3 and Bob
 * joins with no level. Flight state is read back from the player's mayfly ability. Whois output
 * arrives as one multi-line message, which the whois helper picks out by its prefix so the tests
 * can check how it ends.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /fly (toggle, target, on/off) and /whois of banned players, through the example host. */
class FlyWhoisTest {
    private ExampleHost host;

    @BeforeEach
    void start(@TempDir Path world) {
        host = new ExampleHost(world);
        host.run("join Ann 3", "join Bob");
    }

    private boolean mayFly(String name) {
        // Reads the live ability flag of the online player with that name.
        return host.server().getPlayerList().getPlayerByName(name).getAbilities().mayfly;
    }

    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing <" + line + "> in " + out);
    }

    /** The one multi-line /whois message Ann receives. */
    private String whois(String... lines) {
        // orElseThrow fails the test when no whois message comes back.
        return host.run(lines).stream().filter(line -> line.startsWith("[Ann] Whois ")).findFirst().orElseThrow();
    }

    @Test
    void flyTogglesOnTheGround() {
        has(host.run("Ann: /fly"), "[Ann] Flight enabled.");
        has(host.run("Ann: /fly"), "[Ann] Flight disabled.");
        assertFalse(mayFly("Ann"));
    }

    @Test
    void flyWithPlayerTogglesThatPlayer() {
        List<String> out = host.run("Ann: /fly Bob");
        has(out, "[Ann] Flight enabled for Bob.");
        has(out, "[Bob] Flight enabled.");
        assertTrue(mayFly("Bob"));
        has(host.run("Ann: /fly Bob"), "[Bob] Flight disabled.");
        assertFalse(mayFly("Bob"));
    }

    @Test
    void flyOnOffSetTheState() {
        // Repeating /fly on must leave Bob flying rather than toggling him off.
        host.run("Ann: /fly on Bob", "Ann: /fly on Bob", "Ann: /fly on");
        assertTrue(mayFly("Bob") && mayFly("Ann"));
        host.run("Ann: /fly off Bob", "Ann: /fly off");
        assertTrue(!mayFly("Bob") && !mayFly("Ann"));
    }

    @Test
    void whoisShowsTempBanWithReasonAndExpiry() {
        String info = whois("Ann: /tempban Bob 2h griefing", "Ann: /whois Bob");
        // A 2h ban read a moment later has just under two hours left, shown as 0d 1h 59m.
        assertTrue(info.endsWith("\nBanned: Yes\nBan reason: griefing\nBan expires: in 0d 1h 59m"), info);
    }

    @Test
    void whoisShowsPermanentBanWithoutReason() {
        String info = whois("Ann: /ban Bob", "Ann: /whois Bob");
        assertTrue(info.endsWith("\nBanned: Yes\nBan reason: none given\nBan expires: never"), info);
    }
}
