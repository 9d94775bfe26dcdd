/*
 * Registers /kill, which takes one online player and is gated by the kill permission. On
 * execution, it runs the affect check, kills the target in the target's own level, and tells the
 * source it succeeded. It messages the target unless the target ran the command themselves.
 * Finally it passes a notice to CommandUtil.notify under the kill-notify permission.
 */
package com.solvenor.command.admin;

import com.solvenor.command.util.CommandUtil;
import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** Kills a player, replacing the vanilla command; the death event records the death and the /back point. */
public final class KillCommand {

    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_KILL))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(KillCommand::kill)));
    }

    private static int kill(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        // Runs before the kill, so if it throws, the target is left unharmed and nothing is
        // reported.
        CommandUtil.ensureCanAffect(source, target, SolvenorPermission.COMMAND_KILL_EXEMPT, SolvenorPermission.COMMAND_KILL_FORCE);
        target.kill(target.level());
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.kill.success", target.getName()), true);
        // Skips the notice only when the source is a player with the target's UUID. A console or
        // command block source still tells the target who killed them.
        if (!(source.getEntity() instanceof ServerPlayer executor && executor.getUUID().equals(target.getUUID()))) {
            target.sendSystemMessage(Localization.formatted("commands.solvenor.kill.notice", source.getDisplayName()));
        }
        CommandUtil.notify(source,
                Localization.formatted("commands.solvenor.kill.notify", source.getDisplayName(), target.getName()),
                SolvenorPermission.COMMAND_KILL_NOTIFY);
        return 1;
    }
}
