// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (not the real class): a player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    void setGameModeForPlayer(GameType gameMode) {
        this.gameMode = gameMode;
    }
}
