// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (not the real class): packets to trackers.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }

    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        chunkMap.sendToTrackingPlayersFiltered(entity, packet, player -> true);
    }

    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
        sendToTrackingPlayers(entity, packet);
        if (entity instanceof ServerPlayer player) {
            player.connection.send(packet);
        }
    }
}
