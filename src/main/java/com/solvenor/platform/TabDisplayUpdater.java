/*
 * Sends every connected player a tab list update that gives one player a new display name. A
 * static initializer makes the packet's entries field accessible and looks up the nested entry
 * class's nine-argument constructor and its accessor methods. sendTabDisplayUpdate builds a
 * vanilla display-name packet for the player and rebuilds its first entry through those handles,
 * with the new name in place of the old one. It writes that copy back into the packet and
 * broadcasts it through the server's player list. If any lookup fails, static initialization
 * throws, so the class cannot be used at all.
 */
package com.solvenor.platform;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Utility for updating tab list entries in a loader independent manner. */
public final class TabDisplayUpdater {
    private static final Field ENTRIES_FIELD;
    private static final Constructor<?> ENTRY_CONSTRUCTOR;
    private static final Method ENTRY_PROFILE_ID;
    private static final Method ENTRY_PROFILE;
    private static final Method ENTRY_LISTED;
    private static final Method ENTRY_LATENCY;
    private static final Method ENTRY_GAME_MODE;
    private static final Method ENTRY_SHOW_HAT;
    private static final Method ENTRY_LIST_ORDER;
    private static final Method ENTRY_CHAT_SESSION;

    static {
        try {
            // The field is both read and overwritten in sendTabDisplayUpdate, so it is made
            // accessible once here rather than on every call.
            ENTRIES_FIELD = ClientboundPlayerInfoUpdatePacket.class.getDeclaredField("entries");
            ENTRIES_FIELD.setAccessible(true);

            Class<?> entryClass = Class.forName(
                    "net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Entry");
            // The parameter types must match the entry constructor in exact order. The sixth slot,
            // the Component, is the only one sendTabDisplayUpdate fills with a new value; every
            // other slot is copied from the existing entry.
            ENTRY_CONSTRUCTOR = entryClass.getDeclaredConstructor(
                    UUID.class,
                    GameProfile.class,
                    boolean.class,
                    int.class,
                    GameType.class,
                    Component.class,
                    boolean.class,
                    int.class,
                    RemoteChatSession.Data.class
            );
            ENTRY_CONSTRUCTOR.setAccessible(true);

            // These are found with getMethod, so they must be public. Each one supplies the
            // constructor argument in the same position, so their order in the call below has to
            // follow the constructor's parameter order.
            ENTRY_PROFILE_ID = entryClass.getMethod("profileId");
            ENTRY_PROFILE = entryClass.getMethod("profile");
            ENTRY_LISTED = entryClass.getMethod("listed");
            ENTRY_LATENCY = entryClass.getMethod("latency");
            ENTRY_GAME_MODE = entryClass.getMethod("gameMode");
            ENTRY_SHOW_HAT = entryClass.getMethod("showHat");
            ENTRY_LIST_ORDER = entryClass.getMethod("listOrder");
            ENTRY_CHAT_SESSION = entryClass.getMethod("chatSession");
        } catch (ReflectiveOperationException exception) {
            // A missing field, class, constructor or method ends static initialization here, so
            // every later use of the class fails as well.
            throw new IllegalStateException("Failed to prepare tab list reflection", exception);
        }
    }

    private TabDisplayUpdater() {
    }

    /**
     * Updates the packet's entries with a new tab list display name and broadcasts it.
     *
     * @param player the player who should have its tab name replaced
     * @param display the replacement tab display name component
     * @return {@code true} if the update packet was broadcast, otherwise {@code false}
     */
    public static boolean sendTabDisplayUpdate(ServerPlayer player, Component display) {
        // The packet is built for this single player with only the display-name action, so
        // receiving clients change just that part of the entry.
        ClientboundPlayerInfoUpdatePacket packet =
                new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player);

        try {
            List<Object> entries = (List<Object>) ENTRIES_FIELD.get(packet);
            // With no entry there is nothing to copy, so the method returns false and sends
            // nothing.
            if (entries.isEmpty()) {
                return false;
            }

            // Only the first entry is copied; writing back a one-element list drops any further
            // entries.
            Object entry = entries.get(0);
            Object replacement = ENTRY_CONSTRUCTOR.newInstance(
                    ENTRY_PROFILE_ID.invoke(entry),
                    ENTRY_PROFILE.invoke(entry),
                    ENTRY_LISTED.invoke(entry),
                    ENTRY_LATENCY.invoke(entry),
                    ENTRY_GAME_MODE.invoke(entry),
                    display,
                    ENTRY_SHOW_HAT.invoke(entry),
                    ENTRY_LIST_ORDER.invoke(entry),
                    ENTRY_CHAT_SESSION.invoke(entry)
            );

            ENTRIES_FIELD.set(packet, List.of(replacement));
        } catch (ReflectiveOperationException exception) {
            // Exceptions thrown inside the reflected constructor or accessors arrive wrapped in
            // InvocationTargetException, so its cause is reported instead. If that cause is null,
            // the original exception is kept.
            Throwable cause = exception instanceof InvocationTargetException invocationTargetException
                    ? invocationTargetException.getCause()
                    : exception;
            throw new IllegalStateException("Failed to update tab list display", cause != null ? cause : exception);
        }

        // The server is reached through a ServerLevel. When the player's level is not one, the
        // modified packet is discarded and the method returns false.
        if (player.level() instanceof ServerLevel level) {
            level.getServer().getPlayerList().broadcastAll(packet);
            return true;
        }
        return false;
    }
}
