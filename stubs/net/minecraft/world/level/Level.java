// Stand-in for Minecraft's net.minecraft.world.level.Level (not the real class): a dimension of the world.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = key("minecraft:the_nether");
    public static final ResourceKey<Level> END = key("minecraft:the_end");

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(id));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
