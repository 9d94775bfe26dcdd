// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (not the real class): an effect kind; its id lives in
// BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

public final class MobEffect {
}
