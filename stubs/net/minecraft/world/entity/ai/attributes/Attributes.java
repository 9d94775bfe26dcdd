// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (not the real class): the attributes
// the mod uses, with their vanilla defaults.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> JUMP_STRENGTH = new Holder<>(new Attribute(0.42));

    private Attributes() {
    }
}
