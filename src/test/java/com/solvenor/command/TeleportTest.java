/*
 * Checks homes, warps, spawn, /back, admin teleports and teleport requests by scripting joins,
 * moves, damage and ticks in an ExampleHost, then reading each player's exact coordinates. A "tick
 * N" line advances the server N ticks, so the 5-second delay is 100 ticks: after tick 99 the
 * player has not moved, and one more tick completes the teleport. Each test starts with its own
 * host on a fresh temporary directory. The malformed-file test writes broken JSON under the world
 * path and replaces the host with one started there.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Homes, warps, spawn, back, admin teleports and teleport requests, with their delays and rules. */
class TeleportTest {
    private ExampleHost host;

    @BeforeEach
    void start(@TempDir Path world) {
        host = new ExampleHost(world);
    }

    private List<String> run(String... lines) {
        return host.run(lines);
    }

    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing '" + line + "' in " + out);
        }
    }

    /**
     * Compares all three coordinates at once with exact double equality, so saved points must hold
     * the positions given to move unchanged.
     */
    private void at(String name, double x, double y, double z) {
        ServerPlayer player = host.server().getPlayerList().getPlayerByName(name);
        assertEquals(List.of(x, y, z), List.of(player.getX(), player.getY(), player.getZ()), name + "'s position");
    }

    @Test
    void homesWithDelay() {
        has(run("join Alice", "move Alice 10 70 10", "Alice: /sethome base"), "[Alice] Home base set.");
        has(run("Alice: /homes"), "[Alice] Homes: base");
        // The home teleport is delayed, so after 99 ticks Alice is still at 0, 64, 0.
        has(run("move Alice 0 64 0", "Alice: /home base", "tick 99"), "[Alice] Teleporting in 5 seconds...");
        at("Alice", 0, 64, 0);
        // The 100th tick completes it.
        has(run("tick"), "[Alice] Teleported to home base.");
        at("Alice", 10, 70, 10);
        has(run("Alice: /delhome base"), "[Alice] Home base deleted.");
        has(run("Alice: /home base"), "[Alice] Home base does not exist.");
        has(run("Alice: /homes"), "[Alice] You have no homes.");
    }

    @Test
    void delayedTeleportCancelledByMoveAndDamage() {
        run("join Alice", "move Alice 10 70 10", "Alice: /sethome", "move Alice 0 64 0");
        // A one-block move 10 ticks into the delay cancels the teleport, and the next tick reports
        // it.
        has(run("Alice: /home", "tick 10", "move Alice 1 64 0", "tick"), "[Alice] Teleport cancelled because you moved.");
        // Damage during the delay cancels it too: 100 more ticks pass and Alice stays at 1, 64, 0
        // from the earlier move.
        has(run("Alice: /home", "tick 10", "hurt Alice 1", "tick 100"), "[Alice] Teleport cancelled because you took damage.");
        at("Alice", 1, 64, 0);
    }

    @Test
    void warps() {
        // Op at level 2 may set and delete warps, and Bob at the default level may use them.
        run("join Op 2", "join Bob", "move Op 20 70 20");
        has(run("Op: /setwarp market"), "[Op] Warp market has been set.");
        has(run("Bob: /warps"), "[Bob] Warps: market");
        // Warps use the same 5-second delay as homes.
        has(run("Bob: /warp market", "tick 100"), "[Bob] Teleporting in 5 seconds...", "[Bob] Teleported to warp market.");
        at("Bob", 20, 70, 20);
        has(run("Op: /delwarp market"), "[Op] Warp market has been deleted.");
        has(run("Bob: /warp market"), "[Bob] Warp market does not exist.");
        has(run("Bob: /warps"), "[Bob] There are no warps.");
    }

    @Test
    void spawn() {
        run("join Op 2", "join Bob");
        // Players join at 0.5, 64, 0.5, but /spawn still refuses until /setspawn has been run.
        has(run("Bob: /spawn"), "[Bob] No spawn point has been set.");
        has(run("move Op 30 80 30", "Op: /setspawn"), "[Op] Spawn point set.");
        has(run("Bob: /spawn", "tick 100"), "[Bob] Teleported to spawn.");
        at("Bob", 30, 80, 30);
    }

    @Test
    void backAfterTeleport() {
        run("join Alice 3", "move Alice 5 64 5");
        // Nothing is recorded before the first teleport.
        has(run("Alice: /back"), "[Alice] You have no previous location to return to.");
        // /tppos happens at once, with no ticks needed, and it stores the earlier spot for /back.
        has(run("Alice: /tppos 100 70 -100"), "[Alice] Teleported to 100.0, 70.0, -100.0.");
        at("Alice", 100, 70, -100);
        // /back is delayed like the other teleports.
        has(run("Alice: /back", "tick 100"), "[Alice] Teleported to your previous location.");
        at("Alice", 5, 64, 5);
    }

    @Test
    void backAfterDeathByDamageAndByKill() {
        // "hurt Alice 100" kills her, and she respawns at 0.5, 64, 0.5.
        run("join Alice 3", "join Bob 3", "move Alice 7 64 7", "move Bob 8 64 8", "hurt Alice 100");
        at("Alice", 0.5, 64, 0.5);
        has(run("Alice: /kill Bob"), "[Alice] Killed Bob.", "[Bob] You were killed by Alice.");
        at("Bob", 0.5, 64, 0.5);
        // Both deaths were stored as back points, and one 100-tick run completes both delayed
        // teleports.
        run("Alice: /back", "Bob: /back", "tick 100");
        at("Alice", 7, 64, 7);
        at("Bob", 8, 64, 8);
    }

    @Test
    void malformedPlayerFilesReadAsEmpty() throws IOException {
        // Writes the same truncated JSON into each store folder under Alice's offline id.
        Path data = host.server().getWorldPath(LevelResource.ROOT).resolve("solvenor");
        for (String folder : List.of("back", "homes", "warps", "deaths")) {
            Files.createDirectories(data.resolve(folder));
            Files.writeString(data.resolve(folder + "/" + NameAndId.createOffline("Alice").id() + ".json"), "{\"x\":");
        }
        // Starts a new host on the world root, the parent of the solvenor folder, so the broken
        // files are there when Alice joins.
        host = new ExampleHost(data.getParent());
        run("join Alice 3", "move Alice 7 64 7");
        // Each unreadable file is treated as holding no data.
        has(run("Alice: /warps", "Alice: /homes", "Alice: /back"), "[Alice] There are no warps.",
                "[Alice] You have no homes.", "[Alice] You have no previous location to return to.");
        // After the broken back file is read as empty, a new death still records a back point that
        // /back can use.
        run("hurt Alice 100", "Alice: /back", "tick 100");
        at("Alice", 7, 64, 7);
    }

    @Test
    void tpTphere() {
        run("join Alice 3", "join Bob", "join Carl", "move Bob 50 64 50", "move Carl -20 64 -20");
        // With one name, /tp moves the sender, and the sender gets both lines.
        has(run("Alice: /tp Bob"), "[Alice] Teleported Alice to Bob.", "[Alice] You were teleported to Bob.");
        at("Alice", 50, 64, 50);
        // With two names, the first player is moved to the second.
        has(run("Alice: /tp Carl Bob"), "[Carl] You were teleported to Bob.");
        at("Carl", 50, 64, 50);
        // /tphere brings the target to the sender's current position.
        has(run("move Alice 3 64 3", "Alice: /tphere Bob"), "[Alice] Teleported Bob to Alice.");
        at("Bob", 3, 64, 3);
    }

    @Test
    void tpaAcceptAndDeny() {
        run("join Alice", "join Bob", "move Bob 40 64 40");
        has(run("Alice: /tpa Bob"), "[Alice] Teleport request sent to Bob.",
                "[Bob] Alice sent you a teleport request. Type /tpaccept to accept or /tpdeny to deny.");
        // An accepted request completes within 60 ticks.
        has(run("Bob: /tpaccept", "tick 60"), "[Alice] Bob accepted your teleport request.",
                "[Bob] Teleport request accepted.");
        at("Alice", 40, 64, 40);
        // Deny uses up the request, so the next accept finds none pending.
        has(run("Alice: /tpa Bob", "Bob: /tpdeny"), "[Alice] Bob denied your teleport request.",
                "[Bob] Teleport request denied.");
        has(run("Bob: /tpaccept"), "[Bob] You have no pending teleport request.");
        has(run("Alice: /tpa Alice"), "[Alice] You cannot send a teleport request to yourself.");
    }

    @Test
    void nonOpIsDeniedOpCommands() {
        run("join Op 4", "join Bob");
        // Op joins at level 4 and Bob at the default level; every one of these commands must be
        // unknown to Bob.
        for (String command : List.of("/tp Op", "/tphere Op", "/tppos 1 2 3", "/back", "/setwarp w", "/delwarp w",
                "/setspawn")) {
            has(run("Bob: " + command), "[Bob] Unknown command");
        }
        // None of the refused commands moved Bob from where he joined.
        at("Bob", 0.5, 64, 0.5);
    }

    @Test
    void unknownPlayer() {
        run("join Alice 3");
        // Both the admin teleport and a request report a missing target in the same way.
        has(run("Alice: /tp Nobody"), "[Alice] No player was found");
        has(run("Alice: /tpa Nobody"), "[Alice] No player was found");
    }
}
