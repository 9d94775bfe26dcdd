// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard (not the real class): teams and their members.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Changes notify nobody here, unlike Minecraft, whose team and member changes call hooks that a
 * server scoreboard sends to clients.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String player : team.members()) {
            teamsByPlayer.remove(player);
        }
        team.members().clear();
    }

    /** Moves the player into the team, out of any other team. */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam current = getPlayersTeam(player);
        if (current == team) {
            return false;
        }
        if (current != null) {
            removePlayerFromTeam(player);
        }
        teamsByPlayer.put(player, team);
        team.members().add(player);
        return true;
    }

    public boolean removePlayerFromTeam(String player) {
        PlayerTeam team = teamsByPlayer.remove(player);
        if (team == null) {
            return false;
        }
        team.members().remove(player);
        return true;
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }
}
