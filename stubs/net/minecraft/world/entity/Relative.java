// Stand-in for Minecraft's net.minecraft.world.entity.Relative (not the real class): the mod passes no offsets.
package net.minecraft.world.entity;

public enum Relative {
}
