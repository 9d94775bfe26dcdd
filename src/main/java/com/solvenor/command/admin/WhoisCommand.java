/*
 * Implements /whois <target> for player senders with the whois permission, suggesting online
 * player names. An online target has its stored snapshot refreshed and its live stats read.
 * Otherwise the name is resolved to a UUID through stored data, and a stored snapshot is required.
 * Values are gathered with fallbacks for missing snapshot fields, combined with jail, mute, AFK
 * and vanilla ban state, turned into localized lines and sent to the executor as one
 * newline-joined message.
 */
package com.solvenor.command.admin;

import com.solvenor.data.PlayerWhoisData;
import com.solvenor.localization.Localization;
import com.solvenor.managers.AfkManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.BanListEntry;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

public final class WhoisCommand {
    private WhoisCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The sender must be a player as well as hold the permission, so the console does not get
        // the command; the report is sent back to that player.
        dispatcher.register(Commands.literal("whois")
                .requires(source -> source.getEntity() instanceof ServerPlayer
                        && SolvenorPermissions.check(source, SolvenorPermission.COMMAND_WHOIS))
                .then(Commands.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        context.getSource().getServer().getPlayerList().getPlayerNamesArray(),
                                        builder))
                                .executes(WhoisCommand::execute)));
    }

    /**
     * Returns 1 after sending the report. It returns 0 after a not-found message when an offline
     * name has no stored UUID or no stored snapshot.
     */
    private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer executor = context.getSource().getPlayerOrException();
        MinecraftServer server = executor.level().getServer();
        PlayerList playerList = server.getPlayerList();
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);

        String input = StringArgumentType.getString(context, "target");
        ServerPlayer targetPlayer = playerList.getPlayerByName(input);

        UUID uuid;
        PlayerWhoisData snapshot = null;
        // The snapshot is refreshed before it is read, so stored playtime and login times include
        // the current session. It can still be null if storage returns nothing.
        if (targetPlayer != null) {
            uuid = targetPlayer.getUUID();
            storage.updateWhoisSnapshot(targetPlayer);
            snapshot = storage.getWhoisData(uuid).orElse(null);
        } else {
            // Both offline failures send the same not-found message and return 0 rather than
            // throwing.
            Optional<UUID> resolved = storage.findPlayerUuid(input);
            if (resolved.isEmpty()) {
                executor.sendSystemMessage(Localization.formatted("commands.solvenor.whois.not_found", Component.literal(input)));
                return 0;
            }
            uuid = resolved.get();
            snapshot = storage.getWhoisData(uuid).orElse(null);
            if (snapshot == null) {
                executor.sendSystemMessage(Localization.formatted("commands.solvenor.whois.not_found", Component.literal(input)));
                return 0;
            }
        }

        boolean online = targetPlayer != null;
        // Online values are read live. Offline values fall back to the snapshot field and then to
        // 0, false or null. Offline maxHealth is fixed at 20.0, but only the online health line
        // prints it.
        double health = online ? targetPlayer.getHealth() : snapshot != null && snapshot.health() != null ? snapshot.health() : 0.0D;
        double maxHealth = online ? targetPlayer.getMaxHealth() : 20.0D;
        int food = online ? targetPlayer.getFoodData().getFoodLevel() : snapshot != null && snapshot.foodLevel() != null ? snapshot.foodLevel() : 0;
        float saturation = online ? targetPlayer.getFoodData().getSaturationLevel() : snapshot != null && snapshot.saturation() != null ? snapshot.saturation() : 0.0F;
        GameType gameType = online ? targetPlayer.gameMode.getGameModeForPlayer()
                : snapshot != null && snapshot.gameModeId() != null ? GameType.byId(snapshot.gameModeId()) : null;
        // For online players, operator means permission level 2 or higher; offline it is the
        // stored flag, false when absent.
        boolean operator = online ? targetPlayer.hasPermissions(2)
                : snapshot != null && snapshot.operator() != null && snapshot.operator();
        boolean canFly = online ? targetPlayer.getAbilities().mayfly
                : snapshot != null && snapshot.canFly() != null && snapshot.canFly();
        String ip = online ? targetPlayer.getIpAddress() : snapshot != null ? snapshot.lastIp() : null;
        // Playtime, last login and last seen always come from the snapshot, even for online
        // players, with 0 or null when it is missing.
        long playTime = snapshot != null ? snapshot.totalPlayTime() : 0L;
        Long lastLogin = snapshot != null ? snapshot.lastLogin() : null;
        Long lastSeen = snapshot != null ? snapshot.lastSeen() : null;
        boolean jailed = storage.isJailed(uuid);
        boolean muted = storage.isMuted(uuid);
        Optional<Long> muteExpiry = storage.getMuteExpiry(uuid);
        Optional<String> muteReason = storage.getMuteReason(uuid);
        // AFK is only known for online players, so an offline target always shows no.
        boolean afk = online && AfkManager.isAfk(targetPlayer);
        // The name falls back from the scoreboard name, to the last stored name, to the raw input.
        // It is used for the offline display and for the ban lookup.
        String targetName = online ? targetPlayer.getScoreboardName() : snapshot != null && snapshot.lastKnownName() != null
                ? snapshot.lastKnownName() : input;
        MutableComponent targetDisplay = online ? targetPlayer.getDisplayName().copy() : Component.literal(targetName);

        BanInfo banInfo = resolveBanInfo(playerList, uuid, ip, targetName);

        List<MutableComponent> lines = new ArrayList<>();
        if (online) {
            lines.add(Localization.formatted("commands.solvenor.whois.header.online", targetDisplay));
            lines.add(Localization.formatted("commands.solvenor.whois.health_online", formatNumber(health), formatNumber(maxHealth)));
            lines.add(Localization.formatted("commands.solvenor.whois.food", food, formatNumber(saturation)));
        } else {
            lines.add(Localization.formatted("commands.solvenor.whois.header.offline", targetDisplay));
            // Offline health and food lines appear only when the snapshot stores them; the food
            // line needs both food level and saturation.
            if (snapshot != null && snapshot.health() != null) {
                lines.add(Localization.formatted("commands.solvenor.whois.health_offline", formatNumber(snapshot.health())));
            }
            if (snapshot != null && snapshot.foodLevel() != null && snapshot.saturation() != null) {
                lines.add(Localization.formatted("commands.solvenor.whois.food", snapshot.foodLevel(), formatNumber(snapshot.saturation())));
            }
        }

        // A null game type, which happens for an offline player without a stored mode id, is shown
        // as unknown.
        MutableComponent gameModeComponent = gameType == null
                ? Localization.formatted("commands.solvenor.whois.unknown")
                : Component.literal(gameType.getName());
        lines.add(Localization.formatted("commands.solvenor.whois.gamemode", gameModeComponent));
        lines.add(Localization.formatted("commands.solvenor.whois.operator", formatBoolean(operator)));
        lines.add(Localization.formatted("commands.solvenor.whois.can_fly", formatBoolean(canFly)));
        // A null or blank address is shown as unknown.
        MutableComponent ipComponent = ip == null || ip.isBlank() ? Localization.formatted("commands.solvenor.whois.ip_unknown") : Component.literal(ip);
        lines.add(Localization.formatted("commands.solvenor.whois.ip", ipComponent));
        lines.add(Localization.formatted("commands.solvenor.whois.playtime", formatDuration(playTime)));
        lines.add(Localization.formatted("commands.solvenor.whois.last_login", formatDurationSince(lastLogin)));
        if (!online) {
            lines.add(Localization.formatted("commands.solvenor.whois.last_seen", formatDurationSince(lastSeen)));
        }
        lines.add(Localization.formatted("commands.solvenor.whois.afk", formatBoolean(afk)));
        lines.add(Localization.formatted("commands.solvenor.whois.jailed", formatBoolean(jailed)));
        lines.add(Localization.formatted("commands.solvenor.whois.muted", formatBoolean(muted)));
        // Reason and expiry lines are added only while muted. A missing expiry reaches
        // formatExpiry as null and shows unknown.
        if (muted) {
            MutableComponent reasonComponent = muteReason.map(Component::literal)
                    .orElse(Localization.formatted("commands.solvenor.whois.mute_reason_missing"));
            lines.add(Localization.formatted("commands.solvenor.whois.mute_reason", reasonComponent));
            lines.add(Localization.formatted("commands.solvenor.whois.mute_expires", formatExpiry(muteExpiry.orElse(null))));
        }
        lines.add(Localization.formatted("commands.solvenor.whois.banned", formatBoolean(banInfo.active())));
        if (banInfo.active()) {
            MutableComponent reasonComponent = banInfo.reason().map(Component::literal)
                    .orElse(Localization.formatted("commands.solvenor.whois.ban_reason_missing"));
            lines.add(Localization.formatted("commands.solvenor.whois.ban_reason", reasonComponent));
            lines.add(Localization.formatted("commands.solvenor.whois.ban_expires", formatExpiry(banInfo.expiry().orElse(null))));
        }

        executor.sendSystemMessage(joinLines(lines));
        return 1;
    }

    /**
     * Puts a newline between entries but not after the last; an empty list gives an empty
     * component.
     */
    private static MutableComponent joinLines(List<MutableComponent> lines) {
        MutableComponent message = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                message.append(Component.literal("\n"));
            }
            message.append(lines.get(i));
        }
        return message;
    }

    /**
     * Prints one decimal place with Locale.ROOT, so the separator is always a dot: 20 gives "20.0"
     * and 19.75 gives "19.8".
     */
    private static String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static MutableComponent formatBoolean(boolean value) {
        return Localization.formatted(value ? "commands.solvenor.common.yes" : "commands.solvenor.common.no");
    }

    /**
     * Negative input counts as zero. It shows whole days, then leftover hours and minutes, and
     * drops seconds: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, shown as 1, 1, 1.
     */
    private static MutableComponent formatDuration(long millis) {
        long duration = Math.max(0L, millis);
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        long hours = TimeUnit.MILLISECONDS.toHours(duration) % 24L;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60L;
        return Localization.formatted("commands.solvenor.whois.duration", days, hours, minutes);
    }

    /**
     * Shows the time elapsed since a past timestamp. A future timestamp clamps to zero, and null
     * shows unknown.
     */
    private static MutableComponent formatDurationSince(Long timestamp) {
        if (timestamp == null) {
            return Localization.formatted("commands.solvenor.whois.time_unknown");
        }
        long diff = Math.max(0L, System.currentTimeMillis() - timestamp);
        MutableComponent duration = formatDuration(diff);
        return Localization.formatted("commands.solvenor.whois.duration_ago", duration);
    }

    /**
     * Null means unknown, and zero, negative or Long.MAX_VALUE mean never. A timestamp not after
     * now means expired; otherwise the time left is shown, so an expiry 90 minutes and a few
     * seconds ahead shows 0 days, 1 hour, 30 minutes.
     */
    private static MutableComponent formatExpiry(Long timestamp) {
        if (timestamp == null) {
            return Localization.formatted("commands.solvenor.whois.time_unknown");
        }
        if (timestamp <= 0 || timestamp == Long.MAX_VALUE) {
            return Localization.formatted("commands.solvenor.whois.expires.never");
        }
        long remaining = timestamp - System.currentTimeMillis();
        if (remaining <= 0L) {
            return Localization.formatted("commands.solvenor.whois.expires.expired");
        }
        return Localization.formatted("commands.solvenor.whois.expires.in", formatDuration(remaining));
    }

    /**
     * The player ban, looked up by UUID and name, takes precedence. The IP ban list is consulted
     * only when there is no player ban and the address is non-blank. No entry yields an inactive
     * result with empty reason and expiry.
     */
    private static BanInfo resolveBanInfo(PlayerList playerList, UUID uuid, String ipAddress, String name) {
        BanListEntry<?> entry = playerList.getBans().get(new NameAndId(uuid, name));
        if (entry == null && ipAddress != null && !ipAddress.isBlank()) {
            entry = playerList.getIpBans().get(ipAddress);
        }
        if (entry == null) {
            return new BanInfo(false, Optional.empty(), Optional.empty());
        }
        // A ban without an expiry date is permanent: 0 is shown as "never".
        return new BanInfo(true, Optional.ofNullable(entry.getReason()),
                Optional.of(entry.getExpires() == null ? 0L : entry.getExpires().getTime()));
    }

    /**
     * When active, expiry is always present, 0 for a ban with no expiry date. The reason is empty
     * if the entry has none.
     */
    private record BanInfo(boolean active, Optional<String> reason, Optional<Long> expiry) {
    }
}
