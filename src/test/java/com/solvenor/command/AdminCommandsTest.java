/*
 * Drives admin commands through an example host that takes scripted lines such as "join Name level
 * ip", "Name: /command", "hurt", "move" and "sleep", and returns output lines each prefixed with
 * the bracketed receiver. Each test builds its own host in a fresh temporary world, joins players
 * at chosen permission levels and runs commands. It then checks both the messages and the live
 * ServerPlayer looked up by name. The helpers check for required lines and for refused joins.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /god, /gm, /freeze, bans, /kick, /kill, mutes and /clearchat through the example host. */
class AdminCommandsTest {
    @TempDir
    Path world;

    /**
     * Returns null when no player of that name is online, which the ban and kick checks rely on
     * through assertNull.
     */
    private static ServerPlayer player(ExampleHost host, String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    /**
     * Checks membership only, so order and extra lines in out don't matter, and the failure
     * message prints the whole output.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing " + line + " in " + out);
        }
    }

    /**
     * The name is the second space-separated word of "join Name ...". The match uses a prefix
     * because the disconnect line can carry more after the reason, such as "Reason: griefing".
     * Last, the player must not be online.
     */
    private static void refused(ExampleHost host, String join, String reason) {
        List<String> out = host.run(join);
        String name = join.split(" ")[1];
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[server] " + name + " lost connection: " + reason)),
                () -> out.toString());
        assertNull(player(host, name));
    }

    @Test
    void godTogglesInvulnerability() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0");
        ServerPlayer alice = player(host, "Alice");
        has(host.run("Alice: /god", "hurt Alice 5"), "[Alice] God mode enabled.", "[Alice] God mode enabled for Alice.");
        // With god mode on, a hit of 5 leaves health at 20. After toggling it off, the same hit
        // leaves 20 - 5 = 15.
        assertEquals(20.0F, alice.getHealth());
        has(host.run("Alice: /god", "hurt Alice 5"), "[Alice] God mode disabled.");
        assertEquals(15.0F, alice.getHealth());
        // With a target, both the target and the sender are told.
        has(host.run("Alice: /god Bob", "hurt Bob 5"), "[Bob] God mode enabled.", "[Alice] God mode enabled for Bob.");
        assertEquals(20.0F, player(host, "Bob").getHealth());
    }

    @Test
    void gamemodeSetsTheModeOfSenderOrTarget() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0");
        has(host.run("Alice: /gm creative"), "[Alice] Set the game mode of Alice to creative.");
        assertEquals(GameType.CREATIVE, player(host, "Alice").gameMode.getGameModeForPlayer());
        has(host.run("Alice: /gm sp Bob"), "[Alice] Set the game mode of Bob to spectator.",
                "[Bob] Your game mode is now spectator.");
        assertEquals(GameType.SPECTATOR, player(host, "Bob").gameMode.getGameModeForPlayer());
        // An unknown mode name only prints the usage line and leaves Alice in the creative mode
        // set earlier.
        has(host.run("Alice: /gm flying"), "[Alice] Unknown game mode. Use survival, creative, adventure or spectator.");
        assertEquals(GameType.CREATIVE, player(host, "Alice").gameMode.getGameModeForPlayer());
    }

    @Test
    void freezeTogglesTheDebuffs() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0");
        ServerPlayer bob = player(host, "Bob");
        has(host.run("Alice: /freeze Bob"), "[Alice] Froze Bob.", "[Bob] You have been frozen.");
        // Freezing adds three effects and sets jump strength to 0. Unfreezing removes every effect
        // and puts jump strength back to 0.42.
        assertEquals(3, bob.getActiveEffects().size());
        assertEquals(0.0, bob.getAttribute(Attributes.JUMP_STRENGTH).getValue());
        has(host.run("Alice: /freeze Bob"), "[Alice] Unfroze Bob.", "[Bob] You are no longer frozen.");
        assertTrue(bob.getActiveEffects().isEmpty());
        assertEquals(0.42, bob.getAttribute(Attributes.JUMP_STRENGTH).getValue());
    }

    @Test
    void banDisconnectsAndRefusesUntilUnban() {
        ExampleHost host = new ExampleHost(world);
        List<String> out = host.run("join Alice 3", "join Bob 0", "join Carl 0", "Alice: /ban Bob griefing");
        // The ban shows in three places: Bob's disconnect line, a confirmation to Alice and a
        // notice to Carl, another online player.
        has(out, "[server] Bob lost connection: You are banned from this server. Reason: griefing",
                "[Alice] Banned Bob. Reason: griefing", "[Carl] Alice banned Bob. Reason: griefing");
        assertNull(player(host, "Bob"));
        refused(host, "join Bob 0", "You are banned from this server.");
        host.run("Alice: /unban Bob", "join Bob 0");
        assertNotNull(player(host, "Bob"));
    }

    @Test
    void tempbanChecksTheDurationAndExpires() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Carl 0");
        // A duration with an unknown unit is rejected and the target stays online.
        has(host.run("Alice: /tempban Carl 5x"), "[Alice] Invalid duration: 5x");
        assertNotNull(player(host, "Carl"));
        has(host.run("Alice: /tempban Carl 1s"), "[server] Carl lost connection: You are banned from this server for 1s.",
                "[Alice] Banned Carl for 1s.");
        refused(host, "join Carl 0", "You are banned from this server.");
        // Sleeping 1.2 s outlasts the 1 s ban, so the rejoin succeeds.
        host.run("sleep 1.2", "join Carl 0");
        assertNotNull(player(host, "Carl"));
    }

    @Test
    void ipBanRefusesTheAddressUntilUnbanned() {
        ExampleHost host = new ExampleHost(world);
        // The third join argument sets the address, so Dan and Eve differ only in the last octet
        // and banning Dan's address must not affect Eve.
        host.run("join Alice 3", "join Dan 0 10.0.0.5", "join Eve 0 10.0.0.6");
        has(host.run("Alice: /ban-ip Dan"), "[server] Dan lost connection: Your IP address is banned from this server.",
                "[Alice] Banned the IP address 10.0.0.5.");
        assertNotNull(player(host, "Eve"));
        refused(host, "join Fay 0 10.0.0.5", "Your IP address is banned from this server.");
        // Three failure paths: an address that is already banned, an octet out of range (256), and
        // a name that is neither an address nor an online player.
        has(host.run("Alice: /ban-ip 10.0.0.5", "Alice: /ban-ip 10.0.0.256", "Alice: /ban-ip Zed"),
                "[Alice] The IP address 10.0.0.5 is already banned.", "[Alice] That is not a valid IP address.",
                "[Alice] Zed is neither a valid IP address nor an online player.");
        has(host.run("Alice: /unban-ip 10.0.0.5", "Alice: /unban-ip 10.0.0.5"),
                "[Alice] Unbanned the IP address 10.0.0.5.", "[Alice] That IP address is not banned.");
        host.run("join Fay 0 10.0.0.5");
        assertNotNull(player(host, "Fay"));
    }

    @Test
    void ipBanOfTheFirstListedPlayerIsRecorded() {
        ExampleHost host = new ExampleHost(world);
        // Dan joins before Alice so that he comes first in the player list.
        host.run("join Dan 0 10.0.0.5", "join Alice 3", "join Eve 0 10.0.0.6");
        has(host.run("Alice: /ban-ip Dan"), "[Alice] Banned the IP address 10.0.0.5.");
        assertTrue(host.run("Alice: /banlist ips").contains("[Alice] Banned IP addresses (1):"));
    }

    @Test
    void kickDisconnectsWithTheReason() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0", "join Carl 0");
        has(host.run("Alice: /kick Bob spamming"), "[server] Bob lost connection: You have been kicked from the server: spamming",
                "[Alice] Kicked Bob: spamming", "[Carl] Alice kicked Bob: spamming");
        assertNull(player(host, "Bob"));
        // An unknown target gives an error. Carl at level 0 sees Unknown command, and Alice stays
        // online.
        has(host.run("Alice: /kick Nobody", "Carl: /kick Alice"), "[Alice] No player was found", "[Carl] Unknown command");
        assertNotNull(player(host, "Alice"));
    }

    @Test
    void killKillsUnlessTheTargetIsExemptAndTheSenderCannotForce() {
        ExampleHost host = new ExampleHost(world);
        // Levels are Alice 4, Bob 0, Carl 2 and Dana 3. The moves put everyone away from x = 0.5,
        // so a respawn at 0.5 shows that a kill happened.
        host.run("join Alice 4", "join Bob 0", "join Carl 2", "join Dana 3",
                "move Bob 40 64 40", "move Alice 20 64 20", "move Dana 30 64 30");
        has(host.run("Alice: /kill Bob"), "[Alice] Killed Bob.", "[Bob] You were killed by Alice.",
                "[Carl] Alice killed Bob.");
        assertEquals(0.5, player(host, "Bob").getX());
        // Exempt (level 3) and force (level 3): a level-2 sender can't kill a level-3 player, a level-4 one can.
        has(host.run("Carl: /kill Alice"), "[Carl] Alice cannot be affected by this command.");
        // Alice is still at x = 20 because the kill was refused.
        assertEquals(20.0, player(host, "Alice").getX());
        has(host.run("Alice: /kill Dana"), "[Alice] Killed Dana.");
        assertEquals(0.5, player(host, "Dana").getX());
    }

    @Test
    void muteBlocksMessagesUntilUnmute() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0");
        // While Bob is muted, his /msg is refused with a notice and never reaches Alice. After the
        // unmute, the same message arrives as "[Bob -> me] hi".
        has(host.run("Alice: /mute Bob caps", "Bob: /msg Alice hi"), "[Alice] Muted Bob: caps",
                "[Bob] You have been muted by Alice: caps", "[Bob] You are muted and cannot send messages.");
        has(host.run("Alice: /unmute Bob", "Bob: /msg Alice hi"), "[Alice] Unmuted Bob.",
                "[Bob] You have been unmuted by Alice.", "[Alice] [Bob -> me] hi");
        has(host.run("Alice: /unmute Bob"), "[Alice] Bob is not muted.");
    }

    @Test
    void tempmuteChecksTheDurationAndExpires() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0");
        // The tempmute duration error adds example formats, unlike the tempban one, and since no
        // mute happened, "one" still gets through.
        has(host.run("Alice: /tempmute Bob 2x", "Bob: /msg Alice one"),
                "[Alice] Invalid duration: 2x. Use e.g. 30m, 2h, 1d12h.", "[Alice] [Bob -> me] one");
        has(host.run("Alice: /tempmute Bob 1s", "Bob: /msg Alice two"), "[Alice] Muted Bob for 1s.",
                "[Bob] You have been muted by Alice for 1s.", "[Bob] You are muted and cannot send messages.");
        // After sleep 1.2 the 1 s mute has expired, so "three" is delivered.
        has(host.run("sleep 1.2", "Bob: /msg Alice three"), "[Alice] [Bob -> me] three");
    }

    @Test
    void clearchatPushesBlankLinesToEveryone() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0");
        List<String> out = host.run("Alice: /clearchat");
        // Blank lines show up as the bracketed prefix followed only by spaces, and exactly 100 of
        // them must reach Bob.
        assertEquals(100, out.stream().filter("[Bob]  "::equals).count());
        has(out, "[Bob] The chat was cleared by Alice.", "[Alice] Chat cleared.", "[server] The chat was cleared by Alice.");
        // /cc works as a short form, and a console sender is named as the server in the notice.
        has(host.run("console: /cc"), "[Bob] The chat was cleared by the server.");
    }
}
