// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument (not the real class): one player.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A player named, or given by UUID, or the selector @s (the source) or @p (the nearest player). */
public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.literal("No player was found"));
    private static final SimpleCommandExceptionType ONLY_ONE =
            new SimpleCommandExceptionType(Component.literal("Only one player is allowed here"));
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(Component.literal("Unknown selector type"));

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    /** What was typed: a name, a UUID, "@s" or "@p". */
    public record Selector(String text) {
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.startsWith("@")) {
            if (text.equals("@a") || text.equals("@e")) {
                reader.setCursor(start);
                throw ONLY_ONE.createWithContext(reader);
            }
            // @r and bracketed selectors such as @p[distance=..5] are refused here as unknown,
            // though the game's EntityArgument.player() accepts them.
            if (!text.equals("@s") && !text.equals("@p")) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
        } else if (text.isEmpty()) {
            throw NO_PLAYERS_FOUND.createWithContext(reader);
        }
        return new Selector(text);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String text = context.getArgument(name, Selector.class).text();
        ServerPlayer found = switch (text) {
            case "@s" -> source.getPlayer();
            case "@p" -> nearest(source);
            default -> byNameOrId(source, text);
        };
        if (found == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    private static ServerPlayer byNameOrId(CommandSourceStack source, String text) {
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
        if (player == null) {
            try {
                player = source.getServer().getPlayerList().getPlayer(UUID.fromString(text));
            } catch (IllegalArgumentException notUuid) {
                return null;
            }
        }
        return player;
    }

    private static ServerPlayer nearest(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        ServerPlayer nearest = null;
        for (ServerPlayer player : source.getLevel().players()) {
            if (nearest == null || player.position().distanceToSqr(origin) < nearest.position().distanceToSqr(origin)) {
                nearest = player;
            }
        }
        return nearest;
    }
}
