// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity (not the real class): shows an entity to players.
package net.minecraft.server.level;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta,
            Synchronizer synchronizer) {
        this.entity = entity;
    }

    /** Sends what a player needs to see the entity (here: the add-entity packet). */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> sender) {
        sender.accept(new ClientboundAddEntityPacket(entity));
    }

    public interface Synchronizer {
        void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet,
                Predicate<ServerPlayer> filter);
    }
}
