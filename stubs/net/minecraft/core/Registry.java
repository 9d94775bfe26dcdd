// Stand-in for Minecraft's net.minecraft.core.Registry (not the real class): a fixed id-to-value table.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    // Filled once by BuiltInRegistries; values must be distinct.
    public Registry(Map<ResourceLocation, T> entries) {
        entries.forEach((id, value) -> {
            byId.put(id, value);
            byValue.put(value, id);
        });
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    /**
     * Unknown gives null; defaulted Minecraft registries give their default key.
     */
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Holder<T> wrapAsHolder(T value) {
        return new Holder<>(value);
    }
}
