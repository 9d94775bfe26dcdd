// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket (not the real class).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * This stub carries only the id, UUID and position, unlike Minecraft's packet, which also sends
 * the entity type, rotation and velocity.
 */
public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z)
        implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ());
    }
}
