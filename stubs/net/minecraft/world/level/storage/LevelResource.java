// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (not the real class): a path in the world.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
