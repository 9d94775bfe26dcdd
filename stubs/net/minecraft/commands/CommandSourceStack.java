// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (not the real class): who runs a command.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final MinecraftServer server;
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, Entity entity, ServerLevel level, Vec3 position,
            int permissionLevel, String textName, Component displayName, Consumer<Component> output) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The entity running the command; null for the console. */
    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw NOT_PLAYER.create();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * Tells the source. With {@code broadcastToAdmins}, the other ops and the console (unless it is the source)
     * also see {@code [Name: message]} in grey italics.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        // The source is always told here; the game's CommandSourceStack skips this for a silent
        // source or one that does not accept success messages.
        output.accept(text);
        if (!broadcastToAdmins) {
            return;
        }
        Component notice = Component.literal("[").append(displayName).append(Component.literal(": "))
                .append(text).append(Component.literal("]"))
                .withStyle(ChatFormatting.GRAY).withStyle(ChatFormatting.ITALIC);
        // Ops and the console are told here regardless of game rules; the game sends this only
        // when sendCommandFeedback is on, and to the console only when logAdminCommands is on.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != entity && player.getPermissionLevel() > 0) {
                player.sendSystemMessage(notice);
            }
        }
        if (entity != null) {
            server.sendSystemMessage(notice);
        }
    }

    /** Tells the source, in red. */
    public void sendFailure(Component message) {
        output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
