// Stand-in for Minecraft's net.minecraft.core.HolderLookup (not the real class): only the Provider type that save and
// load methods pass along (the stand-in item registry is static, so it carries nothing).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
