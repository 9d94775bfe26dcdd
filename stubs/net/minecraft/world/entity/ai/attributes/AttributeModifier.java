// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier (not the real class): a change
// to an attribute's value, known by its id.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

/**
 * Only one of Minecraft's three modifier operations exists here.
 */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        // The value so far times (1 + amount).
        ADD_MULTIPLIED_TOTAL
    }
}
