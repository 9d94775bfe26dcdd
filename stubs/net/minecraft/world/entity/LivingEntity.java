// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (not the real class): health, effects, attributes,
// damage.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private static final float MAX_HEALTH = 20.0F;

    private float health = MAX_HEALTH;
    private float absorption;
    private boolean dead;
    // Each active effect with the ticks it has left (negative: endless).
    private final Map<Holder<MobEffect>, ActiveEffect> effects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public float getHealth() {
        return health;
    }

    /**
     * Fixed at 20 here; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public void setAbsorptionAmount(float absorption) {
        this.absorption = Math.max(0.0F, absorption);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !dead && health > 0.0F;
    }

    protected void setDead(boolean dead) {
        this.dead = dead;
    }

    /** Adds or replaces the effect of the same kind. */
    public boolean addEffect(MobEffectInstance effect) {
        // Always replaces and reports success; Minecraft merges with an existing instance of the
        // same kind and may refuse the effect.
        effects.put(effect.getEffect(), new ActiveEffect(effect, effect.getDuration()));
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        List<MobEffectInstance> result = new ArrayList<>();
        // Instances keep their starting duration, since ticks left are kept apart; Minecraft
        // counts down the instance itself.
        effects.values().forEach(active -> result.add(active.instance));
        return result;
    }

    /** Counts effect durations down by one tick; effects whose time is up end. */
    protected void tickEffects() {
        Iterator<ActiveEffect> iterator = effects.values().iterator();
        while (iterator.hasNext()) {
            ActiveEffect active = iterator.next();
            if (active.ticksLeft >= 0 && --active.ticksLeft <= 0) {
                iterator.remove();
            }
        }
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    protected boolean isInvulnerableTo(DamageSource source) {
        return isInvulnerable();
    }

    /** Deals damage (absorption first); posts the damage event, and the death event when health reaches 0. */
    public boolean hurt(DamageSource source, float amount) {
        return applyDamage(source, amount, false);
    }

    /** Kills the entity with the "genericKill" damage, which ignores invulnerability. */
    public void kill(ServerLevel level) {
        applyDamage(new DamageSource("genericKill"), Float.MAX_VALUE, true);
    }

    private boolean applyDamage(DamageSource source, float amount, boolean bypassInvulnerability) {
        if (!isAlive() || amount <= 0.0F || (!bypassInvulnerability && isInvulnerableTo(source))) {
            return false;
        }
        LivingDamageEvent.BUS.post(new LivingDamageEvent(this));
        // No armour, resistance or hurt cooldown reduce the damage here, unlike Minecraft.
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        setHealth(health - (amount - absorbed));
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    protected void die(DamageSource source) {
        // Only marks death and posts the event, without Minecraft's drops, experience or death
        // message.
        dead = true;
        LivingDeathEvent.BUS.post(new LivingDeathEvent(this, source));
    }

    private static final class ActiveEffect {
        private final MobEffectInstance instance;
        private int ticksLeft;

        private ActiveEffect(MobEffectInstance instance, int ticksLeft) {
            this.instance = instance;
            this.ticksLeft = ticksLeft;
        }
    }
}
