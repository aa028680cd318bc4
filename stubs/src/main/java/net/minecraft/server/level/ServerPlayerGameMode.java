// Stand-in for Minecraft's ServerPlayerGameMode: the player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameMode; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        return true;
    }
}
