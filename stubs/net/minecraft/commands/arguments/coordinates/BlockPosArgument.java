// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument (not the real class).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Three block coordinates "x y z", each a whole number, or "~" / "~offset" from the source's position. */
public final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(Component.literal("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType OUT_OF_WORLD =
            new SimpleCommandExceptionType(Component.literal("That position is out of this world!"));
    /**
     * A fixed height range; the game takes the bounds from the level, and they differ by
     * dimension.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;

    private BlockPosArgument() {
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** One coordinate: a value, or an offset from the source's position when relative. */
    public record Coordinate(boolean relative, double value) {
        double resolve(double origin) {
            return relative ? origin + value : value;
        }
    }

    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = readCoordinate(reader);
        expectSpace(reader, start);
        Coordinate y = readCoordinate(reader);
        expectSpace(reader, start);
        Coordinate z = readCoordinate(reader);
        return new Coordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    private static Coordinate readCoordinate(StringReader reader) throws CommandSyntaxException {
        // Local '^' coordinates, which the game accepts, are not read here.
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            boolean hasOffset = reader.canRead() && reader.peek() != ' ';
            return new Coordinate(true, hasOffset ? reader.readDouble() : 0.0);
        }
        return new Coordinate(false, reader.readInt());
    }

    /** The position, relative parts taken from the source's position; fails outside the world's height. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Coordinates coordinates = context.getArgument(name, Coordinates.class);
        Vec3 origin = context.getSource().getPosition();
        BlockPos pos = BlockPos.containing(coordinates.x().resolve(origin.x), coordinates.y().resolve(origin.y),
                coordinates.z().resolve(origin.z));
        // Only height is checked; the game also fails for an unloaded chunk or a position beyond
        // the horizontal world bounds.
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) {
            throw OUT_OF_WORLD.create();
        }
        return pos;
    }
}
