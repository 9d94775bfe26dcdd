// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (not the real class): an
// entity's attribute, its default value changed by modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    public boolean removeModifier(ResourceLocation id) {
        return modifiers.remove(id) != null;
    }

    public double getValue() {
        double value = attribute.value().getDefaultValue();
        for (AttributeModifier modifier : modifiers.values()) {
            // Treats every modifier as ADD_MULTIPLIED_TOTAL, whatever its operation; Minecraft
            // applies each operation in its own stage.
            value *= 1.0 + modifier.amount();
        }
        return value;
    }
}
