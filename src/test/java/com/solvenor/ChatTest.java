/*
 * Drives chat through ExampleHost lines: "join" adds a player, "Name: text" chats as that player
 * and "console:" runs a command. Each output string carries the receiving player's name in
 * brackets, so each test compares exactly who saw what.
 */
package com.solvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvenor.config.ModConfig;
import com.solvenor.example.ExampleHost;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat lines through the Forge chat event: formatted once, in the message colour, and held back for muted players. */
class ChatTest {
    @Test
    void chatLineShowsOnceFormatted(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Ann", "join Ben");
        // Each recipient, the sender included, must get the formatted line exactly once; a
        // duplicate or unformatted line would change the list.
        assertEquals(List.of("[Ann] Ann: hello all", "[Ben] Ann: hello all"), host.run("Ann: hello all"));
    }

    @Test
    void textBesideAMentionKeepsTheMessageColour(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Ann", "join Ben");
        Map<String, TextColor> colours = new HashMap<>();
        host.server().getPlayerList().getPlayerByName("Ben").setMessageSink(line -> line.visit((style, text) -> {
            colours.put(text, style.getColor());
            return Optional.empty();
        }, Style.EMPTY));
        // The sink records the colour of each text run, so the run " there" after the @Ben mention
        // can be checked on its own.
        host.run("Ann: hi @Ben there");
        assertEquals(TextColor.fromRgb(ModConfig.get().defaultMessageColor()), colours.get(" there"));
    }

    @Test
    void mutedPlayersLineReachesNobody(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Cid", "join Dee", "console: /mute Cid");
        // Cid receives only the muted notice and Dee receives nothing, so the line is dropped and
        // not just hidden from the sender.
        assertEquals(List.of("[Cid] You are muted and cannot chat."), host.run("Cid: still here"));
    }
}
