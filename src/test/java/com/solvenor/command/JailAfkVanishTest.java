/*
 * Tests jail, AFK, vanish and tab-list commands through an example host. Before each test Ops
 * joins at level 3, and Pat joins and moves to 100 70 -40, the spot every release must return him
 * to. Positions are read from the live ServerPlayer. Packet checks drain a player's recorded
 * outgoing packets, so each check sees only what was sent since the last drain. Sleeps and ticks
 * drive the timers and idle detection.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /setjail, /jail, /unjail, /afk, /vanish and /tab through the example host. */
class JailAfkVanishTest {
    private ExampleHost host;

    @BeforeEach
    void start(@TempDir Path world) {
        host = new ExampleHost(world);
        host.run("join Ops 3", "join Pat", "move Pat 100 70 -40");
    }

    private List<String> run(String... lines) {
        return host.run(lines);
    }

    private ServerPlayer player(String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing <" + line + "> in " + out);
    }

    /**
     * Compares all three coordinates at once, so a failure shows the whole position.
     */
    private void assertAt(String name, double x, double y, double z) {
        ServerPlayer player = player(name);
        assertEquals(List.of(x, y, z), List.of(player.getX(), player.getY(), player.getZ()));
    }

    /**
     * Copies and then clears the recorded packets, so each later call sees only newer ones and the
     * order of calls matters.
     */
    private List<Packet<?>> takePackets(String name) {
        List<Packet<?>> packets = List.copyOf(player(name).connection.getSentPackets());
        player(name).connection.getSentPackets().clear();
        return packets;
    }

    @Test
    void timedJailReleasesAfterTheTime() {
        // Corners 10 64 10 and 12 66 12 span blocks 10 to 12 on each axis, and Pat is expected in
        // the middle at 11.5 65.5 11.5.
        has(run("Ops: /setjail 10 64 10 12 66 12"), "[Ops] Jail area saved.");
        List<String> out = run("Ops: /jail Pat 1s");
        has(out, "[Ops] Jailed Pat for 1 seconds.");
        has(out, "[Pat] You are jailed for 1 seconds.");
        has(out, "[Pat] You have been jailed by Ops.");
        assertAt("Pat", 11.5, 65.5, 11.5);
        assertFalse(player("Pat").getActiveEffects().isEmpty());
        has(run("Ops: /jail Pat"), "[Ops] Pat is already jailed.");
        // A tick right away produces nothing because the second has not passed yet.
        assertEquals(List.of(), run("tick"));
        out = run("sleep 1", "tick");
        // Retries in 0.1 s steps, at most 50 times, until a tick yields the release message.
        for (int wait = 0; wait < 50 && out.isEmpty(); wait++) {
            out = run("sleep 0.1", "tick"); // the timer hands the release to the next tick
        }
        assertEquals(List.of("[Pat] You have served your time and are free to go."), out);
        assertAt("Pat", 100.0, 70.0, -40.0);
        assertTrue(player("Pat").getActiveEffects().isEmpty());
    }

    @Test
    void offlineSentenceEndsAtTheNextJoin() {
        // Pat quits before the 1 s sentence ends, so the release message and the return to his old
        // spot wait for his rejoin.
        run("Ops: /setjail 10 64 10 12 66 12", "Ops: /jail Pat 1s", "quit Pat", "sleep 1.1", "tick");
        has(run("join Pat"), "[Pat] You have served your time and are free to go.");
        assertAt("Pat", 100.0, 70.0, -40.0);
    }

    @Test
    void unjailReleasesAtOnce() {
        // Corners taken from positions 0 64 0 and 4 66 4 put the middle at 2.5 65.5 2.5.
        run("move Ops 0 64 0", "Ops: /setjail pos1", "move Ops 4 66 4");
        has(run("Ops: /setjail pos2"), "[Ops] Jail area saved.");
        run("Ops: /jail Pat");
        assertAt("Pat", 2.5, 65.5, 2.5);
        List<String> out = run("Ops: /unjail Pat");
        has(out, "[Ops] Released Pat from jail.");
        has(out, "[Pat] You have been released from jail.");
        assertAt("Pat", 100.0, 70.0, -40.0);
        has(run("Ops: /unjail Pat"), "[Ops] Pat is not jailed.");
    }

    @Test
    void jailNeedsAreaValidDurationAndStaff() {
        has(run("Ops: /jail Pat 1s"), "[Ops] No jail has been set. Use /setjail first.");
        // pos2 is refused while pos1 is still unset.
        has(run("Ops: /setjail pos2"), "[Ops] Set the first corner with /setjail pos1 first.");
        has(run("Ops: /setjail 10 64 10 12 66 12", "Ops: /jail Pat soon"), "[Ops] Invalid duration: soon");
        has(run("Pat: /jail Ops"), "[Pat] Unknown command");
        // None of the failed jail attempts moved Pat.
        assertAt("Pat", 100.0, 70.0, -40.0);
    }

    @Test
    void malformedJailFileReadsAsNoJail() throws IOException {
        // A second host opens the same world folder, where a truncated jail file is written first.
        Path world = host.server().getWorldPath(LevelResource.ROOT);
        Files.createDirectories(world.resolve("solvenor/jail"));
        Files.writeString(world.resolve("solvenor/jail/region.json"), "{\"dimension\":");
        host = new ExampleHost(world);
        has(run("join Ops 3", "join Pat", "Ops: /jail Pat 1s"), "[Ops] No jail has been set. Use /setjail first.");
    }

    @Test
    void afkTogglesAndIsAnnounced() {
        List<String> out = run("Pat: /afk");
        has(out, "[Pat] You are now AFK.");
        has(out, "[Ops] Pat is now AFK.");
        has(out, "[server] Pat is now AFK.");
        assertTrue(String.join("\n", run("Ops: /whois Pat")).contains("AFK: Yes"));
        out = run("Pat: /afk");
        has(out, "[Pat] You are no longer AFK.");
        has(out, "[Ops] Pat is no longer AFK.");
    }

    @Test
    void idlePlayerTurnsAfkAndMovingEndsIt() {
        // After 5999 idle ticks Pat is not AFK yet, but one more tick makes him AFK. Moving Ops in
        // that step shows that another player's motion does not reset Pat's idle time.
        List<String> out = run("tick 5999");
        assertFalse(out.contains("[Pat] You are now AFK due to inactivity."), out::toString);
        out = run("move Ops 50 64 50", "tick");
        has(out, "[Pat] You are now AFK due to inactivity.");
        has(out, "[Ops] Pat is now AFK.");
        out = run("move Pat 110 70 -40", "tick");
        has(out, "[Pat] You are no longer AFK.");
        has(out, "[Ops] Pat is no longer AFK.");
    }

    @Test
    void vanishHidesFromOthersAndShowsAgain() {
        takePackets("Pat");
        ServerPlayer ops = player("Ops");
        has(run("Ops: /vanish"), "[Ops] You are now vanished.");
        assertTrue(ops.isInvisible());
        // Pat gets exactly these two packets, in this order: removal from the tab list, then
        // removal of the entity.
        assertEquals(List.of(new ClientboundPlayerInfoRemovePacket(List.of(ops.getUUID())),
                new ClientboundRemoveEntitiesPacket(ops.getId())), takePackets("Pat"));
        has(run("Ops: /list"), "[Ops] Players: Ops, Pat");
        run("join Quin");
        // A player who joins later is also told to drop Ops from the tab list.
        assertTrue(player("Quin").connection.getSentPackets()
                .contains(new ClientboundPlayerInfoRemovePacket(List.of(ops.getUUID()))));

        has(run("Ops: /v"), "[Ops] You are visible again.");
        assertFalse(ops.isInvisible());
        List<Packet<?>> packets = takePackets("Pat");
        // Reappearing sends an info update that adds Ops back and re-adds his entity.
        assertTrue(packets.stream().anyMatch(packet -> packet instanceof ClientboundPlayerInfoUpdatePacket update
                && update.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)
                && update.entries().get(0).profileId().equals(ops.getUUID())), packets::toString);
        assertTrue(packets.contains(new ClientboundAddEntityPacket(ops)), packets::toString);
        has(run("Pat: /vanish"), "[Pat] Unknown command");
    }

    @Test
    void vanishSparesStaffAndRevealReachesTabListsAndTrackersOnly() {
        // Sam and Tia are staff at level 3. Far is moved 5000 blocks away so that he does not get
        // Ops' entity back.
        run("join Sam 3", "join Far", "move Far 5000 64 0");
        ServerPlayer ops = player("Ops");
        ClientboundPlayerInfoRemovePacket unlist = new ClientboundPlayerInfoRemovePacket(List.of(ops.getUUID()));
        run("Ops: /vanish", "join Tia 3");
        // Staff get no unlist packet, including Tia, who joins while Ops is vanished.
        assertFalse(takePackets("Sam").contains(unlist));
        assertFalse(takePackets("Tia").contains(unlist));

        takePackets("Pat");
        takePackets("Far");
        run("Ops: /vanish");
        for (String name : List.of("Pat", "Far")) {
            List<Packet<?>> packets = takePackets(name);
            assertTrue(packets.stream().anyMatch(packet -> packet instanceof ClientboundPlayerInfoUpdatePacket update
                    && update.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED)),
                    packets::toString);
            // Both get the listed update, but only Pat, who is near Ops, gets the entity packet.
            assertEquals(name.equals("Pat"), packets.contains(new ClientboundAddEntityPacket(ops)), packets::toString);
        }
    }

    @Test
    void tabReloadSendsEveryDisplayName() {
        // The packets from the nick and its tick are drained, so only the packets sent by the
        // reload are counted.
        run("Ops: /nick Sparky", "tick");
        takePackets("Pat");
        has(run("Ops: /tab reload", "tick"), "[Ops] Tab list reloaded.");
        List<String> names = takePackets("Pat").stream()
                .filter(packet -> packet instanceof ClientboundPlayerInfoUpdatePacket update
                        && update.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME))
                .map(packet -> ((ClientboundPlayerInfoUpdatePacket) packet).entries().get(0).displayName().getString())
                .sorted().toList();
        // The reload sends one display-name update for each online player: Pat, and Sparky for
        // Ops.
        assertEquals(List.of("Pat", "Sparky"), names);
        has(run("Pat: /tab reload"), "[Pat] Unknown command");
    }
}
