// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (not the real class): who tracks an entity.
package net.minecraft.server.level;

import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public void sendToTrackingPlayersFiltered(Entity entity, Packet<?> packet, Predicate<ServerPlayer> filter) {
        for (ServerPlayer player : level.players()) {
            if (player != entity && filter.test(player)) {
                player.connection.send(packet);
            }
        }
    }
}
