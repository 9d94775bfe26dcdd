// Example host: does the part of Forge and of the dedicated server that starts Solvenor on the stand-in server
// (stubs/), then reads lines from standard input. Not part of the mod jar.
package com.solvenor.example;

import com.solvenor.Solvenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.luckperms.standin.LuckPermsStandIn;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ExampleHost {
    /**
     * Static, so it is shared by every ExampleHost in the process: only the first host constructs
     * the mod and posts common setup. Later hosts skip both but still register commands on their
     * own server.
     */
    private static boolean modLoaded;

    private final MinecraftServer server;
    /**
     * Holds every line this host has printed, in order, so run() can return just the lines added
     * during one call.
     */
    private final List<String> output = new ArrayList<>();

    /** Starts a server on the world folder; as in Forge, the mod is constructed and set up once per process. */
    public ExampleHost(Path worldFolder) {
        server = new MinecraftServer(worldFolder);
        // Both sinks go through print, so server and chat messages end up in output and on
        // standard out.
        server.setConsoleSink(message -> print("[server] " + message.getString()));
        server.setPlayerMessageSink((player, message) -> print("[" + player.getScoreboardName() + "] " + message.getString()));
        if (!modLoaded) {
            modLoaded = true;
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext("solvenor");
            new Solvenor(context);
            // Posted after the constructor, so any listener the constructor added to the mod bus
            // group receives the setup event.
            FMLCommonSetupEvent.getBus(context.getModBusGroup()).post(new FMLCommonSetupEvent());
        }
        // Posted on every construction, because each server has its own dispatcher that needs the
        // commands registered in it.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.DEDICATED, new CommandBuildContext()));
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs the lines and returns what they printed. */
    public List<String> run(String... lines) {
        // Marks where this call's output starts. For example, if 3 lines were already printed and
        // the call prints 2 more, subList(3, 5) returns just those 2. List.copyOf makes a fixed
        // copy, so later prints do not change the result.
        int start = output.size();
        for (String line : lines) {
            handle(line);
        }
        return List.copyOf(output.subList(start, output.size()));
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> server.getPlayerList().join(words[1],
                    words.length > 2 ? Integer.parseInt(words[2]) : 0, words.length > 3 ? words[3] : "127.0.0.1");
            case "quit" -> player(words[1]).connection.disconnect(Component.literal("Disconnected"));
            case "tick" -> {
                // The count defaults to 1, and a count of zero or less runs no ticks.
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    server.tickServer();
                }
            }
            case "sleep" -> {
                try {
                    // Takes seconds with a fraction, so "sleep 1.5" waits 1500 ms. The cast drops
                    // any part of a millisecond.
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } catch (InterruptedException exception) {
                    // Sets the interrupt flag again so the interruption is not lost.
                    Thread.currentThread().interrupt();
                }
            }
            case "move" -> player(words[1]).setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]));
            case "hurt" -> player(words[1]).hurt(new DamageSource("generic"), Float.parseFloat(words[2]));
            // Any other first word is read as a "name: text" line.
            default -> speak(line.trim());
        }
    }

    private void speak(String line) {
        // Splits at the first ": ". "Alex: /home" runs /home as Alex, "console: say hi" runs from
        // the server's own source, and any other text is sent as chat from that player.
        int colon = line.indexOf(": ");
        if (colon < 0) {
            print("unknown line: " + line);
            return;
        }
        String name = line.substring(0, colon);
        String text = line.substring(colon + 2);
        if (name.equals("console")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), text);
        } else if (text.startsWith("/")) {
            ServerPlayer player = player(name);
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
        } else {
            player(name).chat(text);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        // Offline names fail with this exception, which main prints as "error: no player NAME
        // online".
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Args: [world folder] [--luckperms <file>] (LuckPerms runs before the mod starts, as on a server with both). */
    public static void main(String[] args) throws IOException {
        // When the flag is present, the following argument is the file. It is started before the
        // host is built, so it runs before the mod starts.
        int luckPerms = List.of(args).indexOf("--luckperms");
        if (luckPerms >= 0) {
            LuckPermsStandIn.start(Path.of(args[luckPerms + 1]));
        }
        // The world folder is args[0] unless there are no arguments or args[0] is the flag itself.
        // For example, "--luckperms p.json" uses "world", while "myworld --luckperms p.json" uses
        // "myworld".
        ExampleHost host = new ExampleHost(Path.of(args.length > 0 && luckPerms != 0 ? args[0] : "world"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until standard input ends.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                host.handle(line);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception.getMessage());
            }
        }
    }
}
