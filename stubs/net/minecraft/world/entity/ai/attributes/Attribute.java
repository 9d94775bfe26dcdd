// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (not the real class): a kind of value
// with its default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;

    public Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
