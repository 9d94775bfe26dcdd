// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (not the real class): world, players, ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands;
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private long averageTickTimeNanos;
    private volatile Consumer<Component> consoleSink =
            message -> System.out.println("[server] " + message.getString());
    private volatile BiConsumer<ServerPlayer, Component> playerMessageSink =
            (player, message) -> System.out.println("[" + player.getScoreboardName() + "] " + message.getString());

    /** A server whose world (and mod data) lives in {@code worldFolder}. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        this.playerList = new PlayerList(this);
        this.commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext());
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Commands getCommands() {
        return commands;
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    /** Queues the task for the start of the next tick (safe from any thread). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One server tick: runs the tasks queued before it, advances the levels, ticks every player (player tick
     * event), then posts the server tick event.
     */
    public void tickServer() {
        long started = System.nanoTime();
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tick();
        }
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(this));
        averageTickTimeNanos = (averageTickTimeNanos * 19 + System.nanoTime() - started) / 20;
    }

    /** Running average of the time one tick takes (read by /gc). */
    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    /** The console as a command source: permission level 4, named "Server". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, overworld(), new Vec3(0.0, 0.0, 0.0), 4, "Server",
                Component.literal("Server"), this::sendSystemMessage);
    }

    /** A message to the console. */
    public void sendSystemMessage(Component message) {
        consoleSink.accept(message);
    }

    /** Where console messages go; by default printed as {@code [server] text}. */
    public void setConsoleSink(Consumer<Component> sink) {
        this.consoleSink = sink;
    }

    /** Where players' messages go unless a player has its own sink; by default printed as {@code [name] text}. */
    public void setPlayerMessageSink(BiConsumer<ServerPlayer, Component> sink) {
        this.playerMessageSink = sink;
    }

    /** Used by ServerPlayer.sendSystemMessage. */
    public void deliverPlayerMessage(ServerPlayer player, Component message) {
        playerMessageSink.accept(player, message);
    }
}
