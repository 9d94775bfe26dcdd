// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDamageEvent (not the real class): an entity took damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LivingDamageEvent {
    public static final EventBus<LivingDamageEvent> BUS = new EventBus<>();

    private final LivingEntity entity;
    private final DamageSource source;
    private final float amount;

    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        this.entity = entity;
        this.source = source;
        this.amount = amount;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "LivingDamageEvent[" + entity + ", " + source + ", " + amount + "]";
    }
}
