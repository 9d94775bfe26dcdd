// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (not the real class): who tracks an entity.
package net.minecraft.server.level;

import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    // An entity is tracked by the players of its level within the view distance (10 chunks) across x and z.
    private static final double VIEW_RANGE = 10 * 16;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public void sendToTrackingPlayersFiltered(Entity entity, Packet<?> packet, Predicate<ServerPlayer> filter) {
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            if (player != entity && dx * dx + dz * dz <= VIEW_RANGE * VIEW_RANGE && filter.test(player)) {
                player.connection.send(packet);
            }
        }
    }
}
