// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDamageEvent (not the real class): an entity took damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LivingDamageEvent {
    public static final EventBus<LivingDamageEvent> BUS = new EventBus<>();

    private final LivingEntity entity;

    public LivingDamageEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
