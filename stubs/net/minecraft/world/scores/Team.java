// Stand-in for Minecraft's net.minecraft.world.scores.Team (not the real class): the team collision rule.
package net.minecraft.world.scores;

public abstract class Team {
    public enum CollisionRule {
        NEVER
    }
}
