/*
 * Checks informational and server-control commands on an ExampleHost where Ops joins at level 3
 * and Pat at the default level before every test. Output is compared as whole lines or by prefix.
 * State changes are read back from the server: day time on every level, overworld weather, and
 * Pat's active effects through effects. Several tests run the same command as Pat and as Ops to
 * show that commands above a player's level are hidden or answered with "Unknown command".
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /motd, /rules, /help, /list, /whois, /realname, /nick, /gc, /time, /weather, /effect through the example host. */
class ServerCommandsTest {
    private ExampleHost host;

    @BeforeEach
    void start(@TempDir Path world) {
        host = new ExampleHost(world);
        // Exactly these two players are online in every test, which is why the counts "There are
        // 2" and "Players: 2/" hold.
        host.run("join Ops 3", "join Pat");
    }

    private List<String> run(String... lines) {
        return host.run(lines);
    }

    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing <" + line + "> in " + out);
    }

    /** Pat's effects: id -> ticks left. */
    private Map<String, Integer> effects() {
        // Keys are registry ids such as "minecraft:speed", and values are the ticks left when
        // called. No ticks run in these tests, so durations equal what was given.
        return host.server().getPlayerList().getPlayerByName("Pat").getActiveEffects().stream().collect(Collectors.toMap(
                effect -> BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString(),
                MobEffectInstance::getDuration));
    }

    @Test
    void motdAndRules() {
        // The message of the day is exactly these three lines, in this order.
        assertEquals(List.of("[Pat] Welcome to the server!", "[Pat] Type /rules to read the rules.",
                "[Pat] Type /kits to see your kits."), run("Pat: /motd"));
        List<String> out = run("Pat: /rules");
        // A header plus five numbered rules, so index 5 is the last rule.
        assertEquals(6, out.size(), out::toString);
        assertEquals("[Pat] ----- Server rules -----", out.get(0));
        assertEquals("[Pat] 5. Listen to the staff.", out.get(5));
    }

    @Test
    void helpListsOnlyUsableCommands() {
        List<String> out = run("Pat: /help");
        assertTrue(out.get(0).startsWith("[Pat] Commands you can use ("), out::toString);
        assertTrue(out.get(1).contains("/help") && out.get(1).contains("/mail"), out::toString);
        // /gc is left out of Pat's list but shown in Ops's.
        assertFalse(out.get(1).contains("/gc"), out::toString);
        assertTrue(run("Ops: /help").get(1).contains("/gc"));
    }

    @Test
    void helpShowsUsageOfOneCommand() {
        List<String> out = run("Pat: /help mail");
        has(out, "[Pat] /mail send <target> <message>");
        has(out, "[Pat] /mail read");
        // A command the sender cannot use gives the same reply as one that does not exist.
        assertEquals(List.of("[Pat] Unknown command: gc."), run("Pat: /help gc"));
        assertEquals(List.of("[Pat] Unknown command: nosuch."), run("Pat: /help nosuch"));
    }

    @Test
    void listShowsCountAndNames() {
        List<String> out = run("Ops: /list");
        assertTrue(out.get(0).startsWith("[Ops] There are 2 of a maximum of "), out::toString);
        has(out, "[Ops] Players: Ops, Pat");
        // /list needs a level Pat does not have.
        has(run("Pat: /list"), "[Pat] Unknown command");
    }

    @Test
    void whoisShowsOnlineAndOfflinePlayers() {
        // Pat drops from 20 to 15, which /whois then shows as 15.0/20.0.
        run("hurt Pat 5");
        // Joined with newlines so the order can be checked; only the first line carries "[Ops]",
        // since the whois reply arrives as one multi-line message.
        String whois = String.join("\n", run("Ops: /whois Pat"));
        assertTrue(whois.startsWith("[Ops] Whois Pat (online)\nHealth: 15.0/20.0\n"), whois);
        assertTrue(whois.contains("Game mode: survival") && whois.contains("Operator: No"), whois);
        // Once Pat has left, /whois reads the saved data, which still holds the lowered health.
        whois = String.join("\n", run("quit Pat", "Ops: /whois Pat"));
        assertTrue(whois.contains("Whois Pat (offline)") && whois.contains("Health: 15.0"), whois);
        assertEquals(List.of("[Ops] No data found for player Nobody."), run("Ops: /whois Nobody"));
    }

    @Test
    void nickAndRealname() {
        // subList keeps only the first reply line, which must be the unknown-command line.
        assertEquals(List.of("[Pat] Unknown command"), run("Pat: /nick Sparky").subList(0, 1));
        has(run("Ops: /nick Sparky"), "[Ops] Your nickname is now Sparky.");
        // The lookup ignores case: "sparky" finds the nickname Sparky and names Ops.
        has(run("Ops: /realname sparky"), "[Ops] Sparky is Ops.");
        has(run("Ops: /realname Pat"), "[Ops] Pat is using their real name.");
        has(run("Ops: /realname Zed"), "[Ops] No online player is using the name Zed.");
        // 33 characters is one over the 32-character limit.
        has(run("Ops: /nick " + "x".repeat(33)), "[Ops] Nicknames can be at most 32 characters long.");
        has(run("Ops: /nick <>"), "[Ops] That nickname is not valid.");
        has(run("Ops: /nick reset"), "[Ops] Your nickname has been removed.");
        // After the reset the old nickname no longer resolves, and a second reset finds none to
        // remove.
        has(run("Ops: /realname Sparky"), "[Ops] No online player is using the name Sparky.");
        has(run("Ops: /nick reset"), "[Ops] You do not have a nickname.");
    }

    @Test
    void gcShowsStatus() {
        List<String> out = run("Ops: /gc");
        assertEquals("[Ops] ----- Server status -----", out.get(0));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Ops] Players: 2/")), out::toString);
    }

    @Test
    void timeSetAddAndQuery() {
        // set 1000 followed by add 500 gives 1500 on every loaded level, not only the overworld.
        has(run("Ops: /time set 1000"), "[Ops] Time set to 1000.");
        has(run("Ops: /time add 500"), "[Ops] Added 500 ticks to the time.");
        for (ServerLevel level : host.server().getAllLevels()) {
            assertEquals(1500, level.getDayTime());
        }
        has(run("Ops: /time query daytime"), "[Ops] Time of day: 1500");
        // The named time "night" sets the day time to 13000.
        has(run("Ops: /time set night", "Ops: /time query daytime"), "[Ops] Time of day: 13000");
    }

    @Test
    void weatherChangesTheLevel() {
        ServerLevel overworld = host.server().overworld();
        has(run("Ops: /weather thunder"), "[Ops] Weather set to thunder.");
        assertTrue(overworld.isRaining() && overworld.isThundering());
        // clear with a duration of 60 stops rain and thunder at once.
        has(run("Ops: /weather clear 60"), "[Ops] Weather set to clear.");
        assertFalse(overworld.isRaining() || overworld.isThundering());
        // rain starts rain without thunder.
        run("Ops: /weather rain");
        assertTrue(overworld.isRaining() && !overworld.isThundering());
    }

    @Test
    void effectGiveAndClear() {
        // Amplifier 1 is shown as level 2, and 10 seconds is stored as 200 ticks.
        has(run("Ops: /effect give Pat minecraft:speed 10 1"), "[Ops] Gave minecraft:speed (level 2) to Pat for 10 seconds.");
        // With no duration given, the effect gets 600 ticks.
        run("Ops: /effect give Pat minecraft:haste");
        assertEquals(Map.of("minecraft:speed", 200, "minecraft:haste", 600), effects());
        // Clearing by id removes only that effect, and haste stays at 600.
        has(run("Ops: /effect clear Pat minecraft:speed"), "[Ops] Removed minecraft:speed from Pat.");
        assertEquals(Map.of("minecraft:haste", 600), effects());
        has(run("Ops: /effect clear Pat"), "[Ops] Removed every effect from Pat.");
        assertEquals(Map.of(), effects());
    }

    @Test
    void effectRefusesUnknownIdsAndNonStaff() {
        // An unknown id is refused and nothing is applied; Pat's own attempt is an unknown
        // command, so Pat ends with no effects.
        has(run("Ops: /effect give Pat minecraft:nope"), "[Ops] Unknown effect: minecraft:nope.");
        has(run("Pat: /effect give Pat minecraft:speed"), "[Pat] Unknown command");
        assertEquals(Map.of(), effects());
    }
}
