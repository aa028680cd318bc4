// Stand-in for Minecraft's EntitySelector: players named in a command (a player name).
package net.minecraft.commands.arguments.selector;

import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String playerName;

    public EntitySelector(String playerName) { this.playerName = playerName; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        // Looks up one player by name only; vanilla selectors can also match by UUID or selector
        // criteria.
        ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
        return p == null ? List.of() : List.of(p);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found.get(0);
    }
}
