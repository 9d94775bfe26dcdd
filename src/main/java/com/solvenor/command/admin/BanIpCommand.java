/*
 * Registers "ban-ip", which bans an IPv4 address that is either typed directly or taken from an
 * online player's connection. The ban method resolves the argument through resolveIp and rejects
 * addresses that are already banned. It then adds the vanilla IP ban entry and disconnects every
 * online player on that address. Next it records a BanData holding the address and, when it came
 * from a player, that player's name, and finally confirms to the sender. Every failure surfaces as
 * a CommandSyntaxException, and success always returns 1.
 */
package com.solvenor.command.admin;

import com.solvenor.data.BanData;
import com.solvenor.localization.Localization;
import com.solvenor.managers.BanDataManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.IpBanList;
import net.minecraft.server.players.IpBanListEntry;
import net.minecraft.server.players.PlayerList;

/** IP based ban command. */
public final class BanIpCommand {

    private static final Pattern IP_PATTERN = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");
    private static final SimpleCommandExceptionType INVALID_IP;
    private static final DynamicCommandExceptionType UNKNOWN_TARGET;
    private static final DynamicCommandExceptionType ALREADY_BANNED;

    static {
        INVALID_IP = new SimpleCommandExceptionType(Localization.formatted("commands.solvenor.banip.invalid"));
        UNKNOWN_TARGET = new DynamicCommandExceptionType(arg -> Localization.formatted("commands.solvenor.banip.unknown", Component.literal(arg.toString())));
        ALREADY_BANNED = new DynamicCommandExceptionType(arg -> Localization.formatted("commands.solvenor.banip.already", Component.literal(arg.toString())));
    }

    private BanIpCommand() {
    }

    /** Registers the ban-ip command. */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ban-ip")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_BAN_IP))
                .then(Commands.argument("target", StringArgumentType.word())
                        .executes(context -> ban(context, null))
                        .then(Commands.argument("reason", MessageArgument.message())
                                .executes(context -> ban(context, MessageArgument.getMessage(context, "reason"))))));
    }

    private static int ban(final CommandContext<CommandSourceStack> context, final Component reason) throws CommandSyntaxException {
        final CommandSourceStack source = context.getSource();
        final PlayerList playerList = source.getServer().getPlayerList();
        final String target = StringArgumentType.getString(context, "target");
        final ResolvedAddress resolved = resolveIp(playerList, target);
        final String ip = resolved.ip();
        final IpBanList bans = playerList.getIpBans();
        // A duplicate ban is an error, not a silent skip.
        if (bans.isBanned(ip)) {
            throw ALREADY_BANNED.create(ip);
        }
        final String plainReason = reason == null ? null : reason.getString();
        bans.add(new IpBanListEntry(ip, new Date(), source.getTextName(), null, plainReason));
        // Iterates over a copy so that disconnecting players during the loop cannot change the
        // collection being walked.
        final Collection<ServerPlayer> players = new ArrayList<>(playerList.getPlayers());
        final Component disconnect = reason == null
                ? Localization.formatted("commands.solvenor.banip.disconnect")
                : Localization.formatted("commands.solvenor.banip.disconnect.reason", reason);
        for (final ServerPlayer player : players) {
            // Uses exact string equality, so a player whose address text differs in form is not
            // disconnected.
            if (ip.equals(player.getIpAddress())) {
                player.connection.disconnect(disconnect);
            }
        }
        final String bannedBy = source.getTextName();
        final BanDataManager manager = SolvenorDataStorage.get(source.getServer()).getBanDataManager();
        // Has no UUID because this ban is keyed by address. The nickname is null when a raw
        // address was typed.
        final BanData entry = new BanData(null, ip, resolved.nickname(), bannedBy, plainReason, Instant.now(), null);
        manager.addOrUpdate(entry);
        final Component success = reason == null
                ? Localization.formatted("commands.solvenor.banip.success", Component.literal(ip))
                : Localization.formatted("commands.solvenor.banip.success.reason", Component.literal(ip), reason);
        source.sendSuccess(() -> success, true);
        return 1;
    }

    /**
     * Any argument shaped like an address is treated as an address and never as a player name. Any
     * other argument must name an online player, so offline players cannot be resolved. The
     * player's own address must also match IP_PATTERN, which means an address in another format
     * fails with INVALID_IP.
     */
    private static ResolvedAddress resolveIp(final PlayerList playerList, final String argument) throws CommandSyntaxException {
        if (IP_PATTERN.matcher(argument).matches()) {
            validateIp(argument);
            return new ResolvedAddress(argument, null);
        }
        final ServerPlayer player = playerList.getPlayerByName(argument);
        if (player == null) {
            throw UNKNOWN_TARGET.create(argument);
        }
        final String address = player.getIpAddress();
        if (!IP_PATTERN.matcher(address).matches()) {
            throw INVALID_IP.create();
        }
        validateIp(address);
        return new ResolvedAddress(address, player.getScoreboardName());
    }

    private static void validateIp(final String ip) throws CommandSyntaxException {
        final String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw INVALID_IP.create();
        }
        for (final String part : parts) {
            try {
                final int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    throw INVALID_IP.create();
                }
            } catch (final NumberFormatException exception) {
                throw INVALID_IP.create();
            }
        }
    }

    /**
     * Pairs the resolved address with the player name it came from, or with null for a typed
     * address.
     */
    private record ResolvedAddress(String ip, String nickname) {
    }
}
