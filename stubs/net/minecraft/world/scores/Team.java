// Stand-in for Minecraft's net.minecraft.world.scores.Team (not the real class): a named team and its rules.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();

    public enum CollisionRule {
        ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM
    }
}
