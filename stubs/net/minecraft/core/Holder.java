// Stand-in for Minecraft's net.minecraft.core.Holder (not the real class): a registry value; equal when the values are.
package net.minecraft.core;

public record Holder<T>(T value) {
}
