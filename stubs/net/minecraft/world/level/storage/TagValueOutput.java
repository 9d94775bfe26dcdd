// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput (not the real class): collects saved data
// into a CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput();
    }

    // The live tag being written (ContainerHelper writes into it).
    public CompoundTag buildResult() {
        return tag;
    }
}
