/*
 * Builds each player's tab-list name from LuckPerms prefix, suffix and weight, caches it by UUID,
 * and orders the tab list by putting each player in a scoreboard team whose name encodes that
 * weight. Joins, a per-server tick countdown and direct calls all go through updateTabName, which
 * schedules applyTabDisplay on the server thread. applyTabDisplay builds the component, caches a
 * copy, moves the player's team and hands the name to the platform layer, which falls back to a
 * broadcast packet if the platform did not handle it. Vanished players are skipped and their
 * cached name dropped.
 */
package com.solvenor.managers;

import com.solvenor.chat.ChatFormatter;
import com.solvenor.config.ModConfig;
import com.solvenor.permission.LuckPermsMetaUtil;
import com.solvenor.platform.Services;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Provides tab-list formatting based on LuckPerms metadata.
 */
public final class TabManager {

    private static final Component SPACE = Component.literal(" ");
    /**
     * Filled only by applyTabDisplay and emptied on quit, vanish or clearCachedDisplay; readers
     * get copy() results so the stored instance is never handed out.
     */
    private static final Map<UUID, Component> DISPLAY_CACHE = new ConcurrentHashMap<>();

    private static final String TEAM_PREFIX = "solvenor_tab_";
    /**
     * Remaining ticks per server; WeakHashMap holds server keys weakly, so a stopped server's
     * entry does not keep it reachable.
     */
    private static final Map<MinecraftServer, Integer> TICKS_UNTIL_REFRESH = new WeakHashMap<>();
    private static final int MIN_GROUP_WEIGHT = -999;
    private static final int MAX_GROUP_WEIGHT = 9999;
    /**
     * 10998, so every order value fits the five-digit team-name format.
     */
    private static final int GROUP_WEIGHT_RANGE = MAX_GROUP_WEIGHT - MIN_GROUP_WEIGHT;

    private TabManager() {
    }

    /**
     * The LuckPerms lookups sit inside the lambda, so they run on the server thread when the task
     * executes, not at call time.
     */
    public static void updateTabName(ServerPlayer player) {
        if (VanishManager.isVanished(player)) {
            clearCachedDisplay(player.getUUID());
            Services.PLATFORM.clearTabDisplay(player);
            return;
        }

        MinecraftServer server = resolveServer(player);
        // With no ServerLevel there is nothing to schedule on; the cache is left as it was.
        if (server == null) {
            return;
        }

        server.execute(() -> applyTabDisplay(
                player,
                LuckPermsMetaUtil.getPrefix(player),
                LuckPermsMetaUtil.getSuffix(player),
                LuckPermsMetaUtil.getWeight(player),
                true));
    }

    public static void handlePlayerJoin(ServerPlayer player) {
        if (VanishManager.isVanished(player)) {
            clearCachedDisplay(player.getUUID());
            Services.PLATFORM.clearTabDisplay(player);
            return;
        }
        updateTabName(player);
    }

    /**
     * Runs once per tick and converts seconds at 20 ticks each. With an interval of 5, the first
     * tick stores 99 and the refresh fires when the counter reaches 0, i.e. every 100 ticks. A
     * value of zero or less removes the counter, so re-enabling starts a full interval.
     */
    public static void handleServerTick(MinecraftServer server) {
        int intervalSeconds = ModConfig.get().tab().tabUpdateInterval();
        if (intervalSeconds <= 0) {
            TICKS_UNTIL_REFRESH.remove(server);
            return;
        }

        int ticksRemaining = TICKS_UNTIL_REFRESH.getOrDefault(server, intervalSeconds * 20);
        if (--ticksRemaining <= 0) {
            updateAll(server);
            ticksRemaining = intervalSeconds * 20;
        }
        TICKS_UNTIL_REFRESH.put(server, ticksRemaining);
    }

    public static void updateAll(MinecraftServer server) {
        server.getPlayerList().getPlayers().forEach(TabManager::updateTabName);
    }

    /**
     * On a cache miss this builds synchronously on the caller's thread with refresh false: it
     * still fills the cache, moves the team and updates the platform display, but never broadcasts
     * the packet.
     */
    public static Component getDisplay(ServerPlayer player) {
        if (VanishManager.isVanished(player)) {
            return Component.empty();
        }

        Component cached = DISPLAY_CACHE.get(player.getUUID());
        if (cached != null) {
            return cached.copy();
        }

        return applyTabDisplay(
                player,
                LuckPermsMetaUtil.getPrefix(player),
                LuckPermsMetaUtil.getSuffix(player),
                LuckPermsMetaUtil.getWeight(player),
                false)
                .copy();
    }

    /**
     * Unlike getDisplay, a miss returns null instead of building a name.
     */
    public static Component getCachedDisplay(UUID uuid) {
        Component cached = DISPLAY_CACHE.get(uuid);
        return cached != null ? cached.copy() : null;
    }

    public static void clearCachedDisplay(UUID uuid) {
        if (uuid != null) {
            DISPLAY_CACHE.remove(uuid);
        }
    }

    public static void handlePlayerQuit(ServerPlayer player) {
        clearCachedDisplay(player.getUUID());
        removeFromGroupTeam(player);
        Services.PLATFORM.clearTabDisplay(player);
    }

    /**
     * The cache is written before the server check, so a player without a server still gets a
     * cached name. A removed player returns empty and is not cached.
     */
    private static Component applyTabDisplay(ServerPlayer player, String prefix, String suffix, int groupWeight,
            boolean refresh) {
        if (player == null || player.isRemoved()) {
            return Component.empty();
        }

        MinecraftServer server = resolveServer(player);

        MutableComponent display = buildDisplayComponent(player, prefix, suffix);
        Component frozen = display.copy();
        DISPLAY_CACHE.put(player.getUUID(), frozen);

        if (server != null) {
            updateGroupTeam(server, player, groupWeight);
            boolean handled = Services.PLATFORM.updateTabDisplay(player, frozen);
            // The packet is only a fallback when the platform reports it did not apply the name,
            // and only on refresh calls.
            if (refresh && !handled) {
                server.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player));
            }
        }

        return frozen;
    }

    /**
     * Adds one space on each side of the name unless whitespace is already there. For example,
     * prefix "[Admin]" gives "[Admin] Name", while "[Admin] " gives no extra space. Null, blank,
     * or parsed-empty prefixes and suffixes are left out.
     */
    private static MutableComponent buildDisplayComponent(ServerPlayer player, String prefix, String suffix) {
        MutableComponent display = Component.empty();

        if (prefix != null && !prefix.isBlank()) {
            Component parsedPrefix = ChatFormatter.legacyToComponent(prefix);
            if (!isComponentEmpty(parsedPrefix)) {
                display.append(parsedPrefix.copy());
                // Checks both the rendered text and the raw string, since either may carry the
                // trailing space.
                if (!componentEndsWithWhitespace(display) && !hasTrailingWhitespace(prefix)) {
                    display.append(SPACE.copy());
                }
            }
        }

        MutableComponent baseDisplay = ChatFormatter.formatDisplayName(player);
        display.append(baseDisplay);

        if (suffix != null && !suffix.isBlank()) {
            Component parsedSuffix = ChatFormatter.legacyToComponent(suffix);
            if (!isComponentEmpty(parsedSuffix)) {
                if (!componentEndsWithWhitespace(display) && !hasLeadingWhitespace(suffix)) {
                    display.append(SPACE.copy());
                }
                display.append(parsedSuffix.copy());
            }
        }

        return display;
    }

    /**
     * Higher weight gives a lower order number. For weight 100: clamped 100, normalized 1099,
     * order 9899, team "solvenor_tab_09899". 9999 gives 00000 and -999 gives 10998, so higher
     * weights yield names that sort earlier.
     */
    private static void updateGroupTeam(MinecraftServer server, ServerPlayer player, int groupWeight) {
        Scoreboard scoreboard = server.getScoreboard();
        String scoreboardName = player.getScoreboardName();

        int clamped = Math.max(Math.min(groupWeight, MAX_GROUP_WEIGHT), MIN_GROUP_WEIGHT);
        int normalized = clamped - MIN_GROUP_WEIGHT;
        int order = GROUP_WEIGHT_RANGE - normalized;

        String teamName = TEAM_PREFIX + String.format(Locale.ROOT, "%05d", order);
        PlayerTeam desiredTeam = scoreboard.getPlayerTeam(teamName);
        if (desiredTeam == null) {
            desiredTeam = scoreboard.addPlayerTeam(teamName);
        }

        // Forced to RESET on every call so the team never recolours names already styled by the
        // display component.
        if (desiredTeam.getColor() != ChatFormatting.RESET) {
            desiredTeam.setColor(ChatFormatting.RESET);
        }

        PlayerTeam currentTeam = scoreboard.getPlayersTeam(scoreboardName);
        if (currentTeam != null && currentTeam.getName().equals(desiredTeam.getName())) {
            return;
        }

        // A player already in a team without the prefix, such as the vanish team, is not moved
        // into any tab team.
        if (currentTeam != null && !isTabTeam(currentTeam)) {
            // Respect teams managed by other systems.
            return;
        }

        if (currentTeam != null && isTabTeam(currentTeam)) {
            scoreboard.removePlayerFromTeam(scoreboardName);
            // Teams for weights nobody holds any more are deleted once empty, so stale weight
            // teams do not pile up.
            if (currentTeam.getPlayers().isEmpty()) {
                scoreboard.removePlayerTeam(currentTeam);
            }
        }

        scoreboard.addPlayerToTeam(scoreboardName, desiredTeam);
    }

    /**
     * Mirrors the removal step of updateGroupTeam; teams from other systems are left untouched.
     */
    private static void removeFromGroupTeam(ServerPlayer player) {
        MinecraftServer server = resolveServer(player);
        if (server == null) {
            return;
        }

        Scoreboard scoreboard = server.getScoreboard();
        String scoreboardName = player.getScoreboardName();
        PlayerTeam currentTeam = scoreboard.getPlayersTeam(scoreboardName);
        if (currentTeam != null && isTabTeam(currentTeam)) {
            scoreboard.removePlayerFromTeam(scoreboardName);
            if (currentTeam.getPlayers().isEmpty()) {
                scoreboard.removePlayerTeam(currentTeam);
            }
        }
    }

    private static boolean hasTrailingWhitespace(String value) {
        if (value.isEmpty()) {
            return false;
        }
        return Character.isWhitespace(value.charAt(value.length() - 1));
    }

    private static boolean hasLeadingWhitespace(String value) {
        if (value.isEmpty()) {
            return false;
        }
        return Character.isWhitespace(value.charAt(0));
    }

    private static boolean isComponentEmpty(Component component) {
        // && binds tighter than ||: null, or no text and no siblings, counts as empty.
        return component == null || component.getString().isEmpty() && component.getSiblings().isEmpty();
    }

    private static boolean componentEndsWithWhitespace(Component component) {
        if (component == null) {
            return false;
        }
        String value = component.getString();
        // Reads the last character of the flattened text, so whitespace inside a sibling component
        // counts too.
        return !value.isEmpty() && Character.isWhitespace(value.charAt(value.length() - 1));
    }

    public static boolean isTabTeam(PlayerTeam team) {
        return team != null && team.getName().startsWith(TEAM_PREFIX);
    }

    /**
     * Only a ServerLevel yields a server; any other level gives null, and callers then skip server
     * work.
     */
    private static MinecraftServer resolveServer(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (player.level() instanceof ServerLevel serverLevel) {
            return serverLevel.getServer();
        }
        return null;
    }
}
