/*
 * Checks start-up behaviour against a real config file at a fixed relative path: that defaults are
 * written, that edited values are read back, and that unreadable files are left alone. It also
 * checks that the mod's command registration replaces vanilla tp, msg, kill and help, and that
 * localized messages keep argument and template styles apart. Tests that write the config restore
 * the defaults in finally blocks because the file is shared across tests.
 */
package com.solvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvenor.config.ModConfig;
import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: config file, vanilla commands replaced, localized messages. */
class StartTest {
    /**
     * Relative to the working directory, so every test in this class and in StorageTest reads and
     * writes the same file.
     */
    private static final Path CONFIG = Path.of("config", "solvenor.toml");

    @TempDir
    Path world;

    /**
     * Removing any leftover file before the first test lets configFileWrittenAtStart see a file
     * freshly written with defaults.
     */
    @BeforeAll
    static void noConfigYet() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    private static ServerPlayer player(ExampleHost host, String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    @Test
    void configFileWrittenAtStart() throws IOException {
        // Constructing the host is enough to create the config file with its default values.
        new ExampleHost(world);
        String text = Files.readString(CONFIG);
        assertTrue(text.contains("homeTeleportDelay = 5") && text.contains("useDatabase = false")
                && text.contains("currencySymbol = \"$\""), text);
    }

    @Test
    void changedConfigValueIsReadBack() throws IOException {
        ExampleHost host = new ExampleHost(world);
        try {
            // Changes two values: the symbol change must show up in /balance, while the file must
            // show homeTeleportDelay = 5 again afterwards, so loading writes its own value for
            // that key back.
            Files.writeString(CONFIG, Files.readString(CONFIG).replace("currencySymbol = \"$\"", "currencySymbol = \"€\"")
                    .replace("homeTeleportDelay = 5", "homeTeleportDelay = 99"));
            ModConfig.load();
            List<String> out = host.run("join Alice", "Alice: /balance");
            assertTrue(out.contains("[Alice] Your balance: €0.00"), out::toString);
            String text = Files.readString(CONFIG);
            assertTrue(text.contains("currencySymbol = \"€\"") && text.contains("homeTeleportDelay = 5"), text);
        } finally {
            // Deleting the file and reloading restores defaults for the tests that run after this
            // one.
            Files.deleteIfExists(CONFIG);
            ModConfig.load();
        }
    }

    @Test
    void badConfigValuesKeepTheFile() throws IOException {
        try {
            Files.createDirectories(CONFIG.getParent());
            // The second line cannot be parsed, and loading must leave the file exactly as written
            // rather than replace it with defaults.
            String broken = "MESSAGE_SEPARATOR = \" > \"\nradius = = 5\n";
            Files.writeString(CONFIG, broken);
            ModConfig.load();
            assertEquals(broken, Files.readString(CONFIG));
            // Upper-case legacy keys and a quoted "true" where a boolean belongs must not stop the
            // other values from loading; the assertion expects " > " and 9.
            Files.writeString(CONFIG, "DEFAULT_NAME_COLOR = 5635925\nMESSAGE_SEPARATOR = \" > \"\n"
                    + "[afk]\nkickEnabled = \"true\"\ntimeoutMinutes = 9\n");
            ModConfig.load();
            assertEquals(List.of(" > ", 9), List.of(ModConfig.get().messageSeparator(), ModConfig.get().afk().timeoutMinutes()));
        } finally {
            Files.deleteIfExists(CONFIG);
            ModConfig.load();
        }
    }

    @Test
    void vanillaCommandsReplaced() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 4", "join Bob", "move Bob 9 64 9");
        List<String> seen = new ArrayList<>();
        // A fresh dispatcher gets commands named tp, msg, kill and help that only record "vanilla
        // <name>"; the event posted next lets the mod register its own versions over them.
        Commands commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext());
        for (String name : List.of("tp", "msg", "kill", "help")) {
            commands.getDispatcher().register(Commands.literal(name).executes(c -> seen.add("vanilla " + name) ? 1 : 0)
                    .then(Commands.argument("args", StringArgumentType.greedyString())
                            .executes(c -> seen.add("vanilla " + name) ? 1 : 0)));
        }
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(commands.getDispatcher(),
                Commands.CommandSelection.DEDICATED, new CommandBuildContext()));
        for (String name : List.of("Alice", "Bob")) {
            // Sinks are attached after setup, so only messages from the four commands below are
            // recorded.
            player(host, name).setMessageSink(message -> seen.add("[" + name + "] " + message.getString()));
        }
        for (String line : List.of("/tp Bob", "/msg Bob hi", "/kill Bob", "/help tp")) {
            commands.performPrefixedCommand(player(host, "Alice").createCommandSourceStack(), line);
        }
        // No "vanilla" entry may appear; the list fixes both the text and the order of every
        // message from the mod's replacements.
        assertEquals(List.of("[Alice] Teleported Alice to Bob.", "[Alice] You were teleported to Bob.",
                "[Bob] [Alice -> me] hi", "[Alice] [me -> Bob] hi", "[Alice] Killed Bob.", "[Bob] You were killed by Alice.",
                "[Bob] Alice killed Bob.", "[Alice] /tp <target> [<destination>]"), seen);
    }

    @Test
    void localizationFillsArgumentsAndColours() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice");
        List<Component> received = new ArrayList<>();
        player(host, "Alice").setMessageSink(received::add);
        host.run("Alice: /sethome base");
        List<String> pieces = new ArrayList<>();
        // Runs are visited in order; empty runs are skipped, and a run is tagged "|green" only
        // when its colour is exactly legacy GREEN.
        received.get(0).visit((style, text) -> {
            if (!text.isEmpty()) {
                pieces.add(text + (TextColor.fromLegacyFormat(ChatFormatting.GREEN).equals(style.getColor()) ? "|green" : ""));
            }
            return Optional.empty();
        }, Style.EMPTY);
        // The template text around the argument is green while the home name "base" keeps its own
        // style.
        assertEquals(List.of("Home |green", "base", " set.|green"), pieces);
    }
}
