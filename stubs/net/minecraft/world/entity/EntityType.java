// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (not the real class): tracking settings of a type.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(2, false);

    private final int updateInterval;
    private final boolean trackDeltas;

    private EntityType(int updateInterval, boolean trackDeltas) {
        this.updateInterval = updateInterval;
        this.trackDeltas = trackDeltas;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public boolean trackDeltas() {
        return trackDeltas;
    }
}
