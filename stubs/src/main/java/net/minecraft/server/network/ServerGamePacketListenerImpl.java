// Stand-in for Minecraft's ServerGamePacketListenerImpl and, behind it, the player's game client: what the server sends is printed as the client shows it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;
    /** The brand the client sent when it connected (read by reflection, as on a real connection). */
    private final String clientBrand;
    private boolean disconnected;
    private boolean movedThisTick;
    private final Map<BlockPos, BlockState> clientBlocks = new LinkedHashMap<>();
    private final List<ClientboundBlockUpdatePacket> pendingBlockLine = new ArrayList<>();
    private final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, String brand) {
        super(server);
        this.player = player;
        this.clientBrand = brand;
        player.connection = this;
    }

    private void show(String kind, String text) { if (!disconnected) Main.print("[" + player.getName().getString() + "] " + kind + ": " + text); }

    public static String render(Component c) { return c.getString() + (c.getStyle().isEmpty() ? "" : " " + c.getStyle()); }

    public void send(Packet packet) {
        if (packet instanceof ClientboundSetTitleTextPacket p) show("title", p.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket p) show("subtitle", p.text().getString());
        else if (packet instanceof ClientboundSetActionBarTextPacket p) show("actionbar", p.text().getString());
        else if (packet instanceof ClientboundSystemChatPacket p) show(p.overlay() ? "actionbar" : "chat", render(p.content()));
        else if (packet instanceof ClientboundBlockUpdatePacket p) {
            clientBlocks.put(p.pos(), p.blockState());
            pendingBlockLine.add(p);
        }
    }

    public void disconnect(Component reason) {
        if (disconnected) return;
        show("kicked", reason.getString());
        disconnected = true;
        server.scheduleRemoval(player);
    }

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.setPos(x, y, z);
        player.setRot(yaw, pitch);
        clientTeleported();
    }

    public void clientTeleported() {
        show("teleport", String.format("%.2f %.2f %.2f in %s", player.getX(), player.getY(), player.getZ(), player.level().dimension().location()));
    }

    public void showBossBar(ServerBossEvent bar) { if (bossBars.add(bar)) show("bossbar", bar.toString()); }
    public void hideBossBar(ServerBossEvent bar) { if (bossBars.remove(bar)) show("bossbar", "removed " + bar.getName().getString()); }
    public void updateBossBar(ServerBossEvent bar) { if (bossBars.contains(bar)) show("bossbar", bar.toString()); }
    public Set<ServerBossEvent> bossBars() { return bossBars; }

    public void menuOpened(Component title, AbstractContainerMenu menu) {
        show("menu", "opened \"" + title.getString() + "\" (" + menu.getContainer().getContainerSize() + " slots) " + Main.describe(menu.getContainer()));
    }

    public void menuClosed() { show("menu", "closed"); }

    /** What this client believes is at a position: the last update it got, else the world's block. */
    public BlockState clientBlock(BlockPos pos) {
        BlockState seen = clientBlocks.get(pos);
        return seen != null ? seen : player.serverLevel().getBlockState(pos);
    }

    /** Prints this tick's block updates as one compact line. */
    public void flushBlockUpdates() {
        if (pendingBlockLine.isEmpty()) return;
        StringBuilder sb = new StringBuilder(pendingBlockLine.size() + " block updates");
        if (pendingBlockLine.size() <= 6) {
            for (ClientboundBlockUpdatePacket p : pendingBlockLine) sb.append(" | ").append(p.pos()).append(' ').append(p.blockState());
        } else {
            Map<String, Integer> counts = new TreeMap<>();
            pendingBlockLine.forEach(p -> counts.merge(p.blockState().toString(), 1, Integer::sum));
            counts.forEach((b, n) -> sb.append(" | ").append(b).append(" x").append(n));
        }
        pendingBlockLine.clear();
        show("blocks", sb.toString());
    }

    /** True once per tick in which the client sent a movement packet; a client that sent none stood still. */
    public boolean consumeMoved() {
        boolean moved = movedThisTick;
        movedThisTick = false;
        return moved;
    }

    /** The client's movement packet: position, rotation, on-ground and the sprint/glide flags. */
    public void handleMovePlayer(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean sprint, boolean glide) {
        // The position is taken exactly as sent, without the game's speed and collision checks on
        // player movement.
        movedThisTick = true;
        Vec3 old = player.position();
        player.setDeltaMovement(new Vec3(x - old.x, y - old.y, z - old.z));
        player.setPos(x, y, z);
        player.setRot(yaw, pitch);
        if (onGround) player.fallDistance = 0;
        else if (y < old.y) player.fallDistance += (float) (old.y - y);
        player.setOnGround(onGround);
        player.setSprinting(sprint);
        player.setFallFlying(glide);
    }
}
