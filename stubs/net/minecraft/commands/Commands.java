// Stand-in for Minecraft's net.minecraft.commands.Commands (not the real class): dispatcher, pardon, running lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;

import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    private static final SimpleCommandExceptionType PARDON_FAILED =
            new SimpleCommandExceptionType(Component.literal("Nothing changed. The player isn't banned"));

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Only pardon is registered; the game's Commands registers every vanilla command here, so
        // other vanilla commands do not parse in this dispatcher.
        dispatcher.register(literal("pardon")
                .requires(source -> source.hasPermission(3))
                .then(argument("targets", GameProfileArgument.gameProfile())
                        .executes(ctx -> pardon(ctx.getSource(),
                                GameProfileArgument.getGameProfiles(ctx, "targets")))));
    }

    private static int pardon(CommandSourceStack source, Collection<NameAndId> targets) throws CommandSyntaxException {
        UserBanList bans = source.getServer().getPlayerList().getBans();
        int count = 0;
        for (NameAndId target : targets) {
            if (bans.isBanned(target)) {
                bans.remove(target);
                count++;
                source.sendSuccess(() -> Component.literal("Unbanned " + target.name()), true);
            }
        }
        if (count == 0) {
            throw PARDON_FAILED.create();
        }
        return count;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line, with or without the leading "/"; errors are sent to the source. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(line, source), line);
    }

    /** Runs a parsed command; a syntax error is sent to the source as the message and the input up to the error. */
    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getRawMessage().getString()));
            if (exception.getInput() != null && exception.getCursor() >= 0) {
                int at = Math.min(exception.getInput().length(), exception.getCursor());
                // The game greys this line, underlines the text after the error in red, adds a
                // translated red marker and a click that suggests the command; here all parts are
                // plain.
                MutableComponent context = Component.literal(at > 10 ? "..." : "")
                        .append(Component.literal(exception.getInput().substring(Math.max(0, at - 10), at)))
                        .append(Component.literal(exception.getInput().substring(at)))
                        .append(Component.literal("<--[HERE]"));
                source.sendFailure(context);
            }
            return 0;
        } catch (RuntimeException exception) {
            LOGGER.error("Command exception: /{}", command, exception);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    public enum CommandSelection {
        DEDICATED
    }
}
