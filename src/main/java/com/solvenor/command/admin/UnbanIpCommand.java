/*
 * Registers a permission-gated /unban-ip <address>. It checks that the address is a dotted IPv4
 * string and that it is on the server's vanilla IP ban list, then removes it from that list and
 * from the mod's stored ban data and reports success. Malformed input, or an address that is not
 * banned, ends the command with a syntax exception instead.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.IpBanList;

public final class UnbanIpCommand {
    private static final Pattern IP_PATTERN = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");
    /**
     * Built once when the class loads; the invalid-address message reuses the ban-ip command's
     * key.
     */
    private static final SimpleCommandExceptionType INVALID_IP = new SimpleCommandExceptionType(
            Localization.formatted("commands.solvenor.banip.invalid")
    );
    private static final SimpleCommandExceptionType NOT_BANNED = new SimpleCommandExceptionType(
            Localization.formatted("commands.solvenor.unbanip.missing")
    );

    private UnbanIpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("unban-ip")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_UNBAN_IP))
                .then(Commands.argument("target", StringArgumentType.word())
                        .executes(UnbanIpCommand::unban)));
    }

    private static int unban(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String target = StringArgumentType.getString(context, "target");
        if (!IP_PATTERN.matcher(target).matches()) {
            throw INVALID_IP.create();
        }
        validateIp(target);

        CommandSourceStack source = context.getSource();
        IpBanList banList = source.getServer().getPlayerList().getIpBans();
        // Checked before removal so that an address that is not banned produces an error rather
        // than a silent success.
        if (!banList.isBanned(target)) {
            throw NOT_BANNED.create();
        }

        banList.remove(target);
        SolvenorDataStorage.get(source.getServer()).getBanDataManager().removeByIp(target);
        // The true flag also broadcasts the success message to other operators and the server log.
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.unbanip.success", Component.literal(target)), true);
        return 1;
    }

    private static void validateIp(String address) throws CommandSyntaxException {
        String[] segments = address.split("\\.");
        if (segments.length != 4) {
            throw INVALID_IP.create();
        }
        for (String segment : segments) {
            try {
                int value = Integer.parseInt(segment);
                if (value < 0 || value > 255) {
                    throw INVALID_IP.create();
                }
            } catch (NumberFormatException exception) {
                throw INVALID_IP.create();
            }
        }
    }
}
