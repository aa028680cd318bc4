// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to the players added to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Progress changes never reach the players here, because setProgress is not overridden. In the
 * game, the server boss bar sends each progress change to its players.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(name, color, overlay); }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) player.connection.showBossBar(this);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) player.connection.hideBossBar(this);
    }

    public void removeAllPlayers() { List.copyOf(players).forEach(this::removePlayer); }
    public Collection<ServerPlayer> getPlayers() { return new ArrayList<>(players); }

    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer p : players) {
            if (visible) p.connection.showBossBar(this);
            else p.connection.hideBossBar(this);
        }
    }

    @Override
    public void setName(Component name) {
        boolean changed = !name.getString().equals(this.name.getString());
        super.setName(name);
        if (changed && visible) players.forEach(p -> p.connection.updateBossBar(this));
    }

    @Override
    public void setColor(BossBarColor color) {
        boolean changed = color != this.color;
        super.setColor(color);
        if (changed && visible) players.forEach(p -> p.connection.updateBossBar(this));
    }

    @Override
    public String toString() {
        return name.getString() + " (" + color.name().toLowerCase() + ", " + Math.round(progress * 100) + "%)";
    }
}
