// Stand-in for Forge's net.minecraftforge.fml.ModList (not the real class): a plain set of loaded mod ids.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("forge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in only: reports a mod as loaded (e.g. a mod being constructed, or the LuckPerms stand-in starting). */
    public void add(String modId) {
        loaded.add(modId);
    }

    /** Stand-in only: reports a mod as no longer loaded. */
    public void remove(String modId) {
        loaded.remove(modId);
    }
}
