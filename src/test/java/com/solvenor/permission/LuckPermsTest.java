/*
 * Runs Solvenor alongside LuckPermsStandIn, started once from a properties file before any host
 * and stopped after all tests. The file gives Alice the admin group, a colour-coded prefix and
 * suffix, weight 100 and the tppos node set true. It gives Bob weight 10 and tppos set false. Each
 * test builds a host on its own temporary world and checks that nodes, meta and groups show in
 * command access, chat, the tab list, /list and scoreboard teams.
 */
package com.solvenor.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.luckperms.standin.LuckPermsStandIn;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Solvenor with LuckPerms running (started before the first host, as on a server that has both mods). */
class LuckPermsTest {
    @TempDir
    static Path dir;
    @TempDir
    Path world;

    @BeforeAll
    static void startLuckPerms() throws IOException {
        Path file = Files.writeString(dir.resolve("luckperms.properties"), """
                Alice.group = admin
                Alice.prefix = &c[Admin]
                Alice.suffix = &7*
                Alice.meta.weight = 100
                Alice.permission.solvenor.command.tppos = true
                Bob.meta.weight = 10
                Bob.permission.solvenor.command.tppos = false
                """);
        LuckPermsStandIn.start(file);
    }

    @AfterAll
    static void stopLuckPerms() {
        LuckPermsStandIn.stop();
    }

    /**
     * Runs the setup lines and then returns the host, so a test can run more lines or read server
     * state.
     */
    private ExampleHost host(String... lines) {
        ExampleHost host = new ExampleHost(world);
        host.run(lines);
        return host;
    }

    @Test
    void nodeSetTrueAllowsAndFalseDeniesLevel3Command() {
        // Neither player joins with a level, so Alice's move comes only from her node, and Bob's
        // false node keeps him away from x 10.
        ExampleHost host = host("join Alice", "join Bob", "Alice: /tppos 10 70 10", "Bob: /tppos 10 70 10");
        assertEquals(10, host.server().getPlayerList().getPlayerByName("Alice").getX());
        assertTrue(host.server().getPlayerList().getPlayerByName("Bob").getX() != 10);
    }

    @Test
    void prefixAndSuffixShowInChatAndTabName() {
        ExampleHost host = host("join Alice");
        List<String> chat = host.run("Alice: hello");
        // The "&c" and "&7" colour codes do not appear in the plain text of the chat line.
        assertTrue(chat.contains("[Alice] [Admin] Alice *: hello"), chat::toString);
        ServerPlayer alice = host.server().getPlayerList().getPlayerByName("Alice");
        assertEquals("[Admin] Alice *", alice.getTabListDisplayName().getString());
    }

    @Test
    void listPutsPlayersUnderPrimaryGroupTitle() {
        List<String> lines = host("join Alice", "join Bob").run("console: /list");
        // Alice's primary group puts her under "Admins", and Bob, with no group set, is listed
        // under "Players".
        assertTrue(lines.contains("[server] Admins: Alice"), lines::toString);
        assertTrue(lines.contains("[server] Players: Bob"), lines::toString);
    }

    @Test
    void higherWeightSortsFirstInTabTeams() {
        // Bob joins first, so Alice sorting first shows that weight decides the order rather than
        // join order; the tick lets teams be assigned before they are read.
        Scoreboard scoreboard = host("join Bob", "join Alice", "tick").server().getScoreboard();
        String alice = scoreboard.getPlayersTeam("Alice").getName();
        String bob = scoreboard.getPlayersTeam("Bob").getName();
        assertTrue(alice.compareTo(bob) < 0, alice + " should sort before " + bob);
    }
}
