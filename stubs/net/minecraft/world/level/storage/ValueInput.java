// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (not the real class): saved data to read.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueInput {
    // Not a Minecraft member: the tag behind the input, read by ContainerHelper.
    CompoundTag tag();
}
