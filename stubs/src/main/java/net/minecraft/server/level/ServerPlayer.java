// Stand-in for Minecraft's ServerPlayer: a connected player, its game mode, teleports, menus, messages and saved data.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public boolean setGameMode(GameType type) {
        // Nothing is sent to any client here. The game tells this client and the other players of
        // the new mode.
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        Abilities a = getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.mayfly = a.invulnerable;
        a.flying = type == GameType.SPECTATOR || (a.flying && a.mayfly);
        a.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        return true;
    }

    /** Moves the player, into another level when given one; the client is told. */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        // Changing level only reassigns the field here. The game also moves the player between the
        // two levels' entity lists and sends the client a respawn.
        this.level = target;
        setPos(x, y, z);
        setRot(yaw, pitch);
        connection.clientTeleported();
    }

    public void sendSystemMessage(Component message) { connection.send(new ClientboundSystemChatPacket(message, false)); }
    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()));
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        connection.menuOpened(provider.getDisplayName(), menu);
        return OptionalInt.of(menu.containerId);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
        connection.menuClosed();
    }

    public void setExperienceLevels(int level) { experienceLevel = level; }

    public void setExperiencePoints(int points) {
        experienceProgress = (float) points / getXpNeededForNextLevel();
    }

    /** A tick without a movement packet from the client leaves the player standing still. */
    public void tick() {
        if (!connection.consumeMoved()) setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        baseTick();
    }

    /** The player's state in NBT, with the field names of the vanilla player file. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(getYRot()));
        rot.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rot);
        tag.putBoolean("OnGround", onGround());
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Air", getAirSupply());
        tag.putBoolean("NoGravity", isNoGravity());
        tag.putFloat("Health", getHealth());
        tag.putString("Dimension", level.dimension().location().toString());
        tag.put("Inventory", getInventory().save(new ListTag(), server.registryAccess()));
        tag.putInt("SelectedItemSlot", getInventory().selected);
        tag.put("EnderItems", getEnderChestInventory().createTag(server.registryAccess()));
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("foodLevel", getFoodData().getFoodLevel());
        tag.putFloat("foodSaturationLevel", getFoodData().getSaturationLevel());
        tag.putFloat("foodExhaustionLevel", getFoodData().getExhaustionLevel());
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        // This stub writes only four flags. The game's abilities compound also holds mayBuild,
        // flySpeed and walkSpeed, and loading here does not read them either.
        CompoundTag abilities = new CompoundTag();
        abilities.putBoolean("flying", getAbilities().flying);
        abilities.putBoolean("mayfly", getAbilities().mayfly);
        abilities.putBoolean("instabuild", getAbilities().instabuild);
        abilities.putBoolean("invulnerable", getAbilities().invulnerable);
        tag.put("abilities", abilities);
        ListTag effects = new ListTag();
        for (MobEffectInstance e : getActiveEffects()) {
            CompoundTag t = new CompoundTag();
            // Each effect keeps only its id, duration and amplifier. The game also saves ambient,
            // show_particles and show_icon, while loading here always makes the effect not ambient
            // and visible.
            t.putString("id", e.getEffect().value().toString());
            t.putInt("duration", e.getDuration());
            t.putByte("amplifier", (byte) e.getAmplifier());
            effects.add(t);
        }
        tag.put("active_effects", effects);
        return tag;
    }

    /** Applies a player file's state (not its position or level, which the loader places). */
    public void readAdditionalSaveData(CompoundTag tag) {
        getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND), server.registryAccess());
        getInventory().selected = tag.getInt("SelectedItemSlot");
        getEnderChestInventory().fromTag(tag.getList("EnderItems", Tag.TAG_COMPOUND), server.registryAccess());
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        if (tag.contains("foodLevel", Tag.TAG_ANY_NUMERIC)) {
            getFoodData().setFoodLevel(tag.getInt("foodLevel"));
            getFoodData().setSaturation(tag.getFloat("foodSaturationLevel"));
            getFoodData().setExhaustion(tag.getFloat("foodExhaustionLevel"));
        }
        if (tag.contains("playerGameType", Tag.TAG_ANY_NUMERIC)) setGameMode(GameType.byId(tag.getInt("playerGameType")));
        if (tag.contains("abilities", Tag.TAG_COMPOUND)) {
            CompoundTag a = tag.getCompound("abilities");
            getAbilities().flying = a.getBoolean("flying");
            getAbilities().mayfly = a.getBoolean("mayfly");
            getAbilities().instabuild = a.getBoolean("instabuild");
            getAbilities().invulnerable = a.getBoolean("invulnerable");
        }
        removeAllEffects();
        ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag t = effects.getCompound(i);
            Holder<MobEffect> effect = MobEffects.byName(t.getString("id"));
            if (effect != null) addEffect(new MobEffectInstance(effect, t.getInt("duration"), t.getByte("amplifier"), false, true));
        }
    }
}
