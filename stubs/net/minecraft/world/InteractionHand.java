// Stand-in for Minecraft's net.minecraft.world.InteractionHand (not the real class): the main hand.
package net.minecraft.world;

public enum InteractionHand {
    /**
     * Minecraft also has OFF_HAND.
     */
    MAIN_HAND
}
