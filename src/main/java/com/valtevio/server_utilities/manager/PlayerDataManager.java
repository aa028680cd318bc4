/*
 * Reads and writes player NBT in two places: compressed .dat files under
 * config/server_utilities/PlayerData, and the world's playerdata folder. Loads return null and
 * most saves return false after logging an I/O error, and every save stamps the current data
 * version into the tag first. buildBlankTemplate builds new-player NBT placed at the LoginConfig
 * spawn, and writeBlankTemplateToVanilla stores it in the world folder. applyPlayerDataToRuntime
 * pushes a tag onto a live player. The container helpers move the Inventory and EnderItems lists
 * to and from a Container, with armour and off-hand mapped to container indices 36 to 40.
 */
package com.valtevio.server_utilities.manager;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.config.LoginConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 玩家数据安全存取工具类。
 * <ul>
 *   <li><b>真玩家目录</b>：{@code config/server_utilities/PlayerData/<uuid>.dat}</li>
 *   <li><b>MC 世界目录</b>：{@code <world>/playerdata/<uuid>.dat}</li>
 * </ul>
 *
 * <p>I/O 异常会被记录日志，读取方法返回 {@code null}，保存方法返回 {@code false}。
 * 写入前调用 {@link NbtUtils#addCurrentDataVersion} 让 DataFixers 能识别版本。</p>
 */
public final class PlayerDataManager {

    private PlayerDataManager() {}

    // ============================================================
    // 真玩家目录 —— 权威数据源
    // ============================================================

    public static Path getRealPlayerDataDir() {
        // Resolved from the FML config directory on every call rather than cached.
        return FMLPaths.CONFIGDIR.get().resolve("server_utilities").resolve("PlayerData");
    }

    public static Path realPlayerFile(UUID uuid) {
        // The file name is the UUID's standard string form plus .dat.
        return getRealPlayerDataDir().resolve(uuid + ".dat");
    }

    public static boolean hasRealPlayerData(UUID uuid) {
        return Files.exists(realPlayerFile(uuid));
    }

    /**
     * 读取真玩家数据（压缩 NBT）。
     *
     * @return 玩家数据，若不存在返回 {@code null}；IO 异常返回 {@code null} 并打印日志
     */
    public static CompoundTag loadRealPlayerData(UUID uuid) {
        Path file = realPlayerFile(uuid);
        // Existence is checked before reading, so a missing file gives null without a log entry.
        if (!Files.exists(file)) return null;
        try {
            // unlimitedHeap sets no size cap on the read.
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[PD] Failed to load real player data for {}", uuid, e);
            return null;
        }
    }

    /**
     * 保存真玩家数据到真玩家目录。
     *
     * @return 是否成功
     */
    public static boolean saveRealPlayerData(UUID uuid, CompoundTag data) {
        if (data == null) return false;
        Path file = realPlayerFile(uuid);
        try {
            Files.createDirectories(getRealPlayerDataDir());
            // Stamps DataVersion into the caller's own tag, so the passed object changes as a side
            // effect.
            NbtUtils.addCurrentDataVersion(data);
            NbtIo.writeCompressed(data, file);
            return true;
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[PD] Failed to save real player data for {}", uuid, e);
            return false;
        }
    }

    /** 删除真玩家数据文件 */
    public static void deleteRealPlayerData(UUID uuid) {
        try {
            // deleteIfExists makes a missing file a no-op; only real I/O errors are logged.
            Files.deleteIfExists(realPlayerFile(uuid));
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[PD] Failed to delete real player data for {}", uuid, e);
        }
    }

    // ============================================================
    // 指定目录读写 —— 目录为 null 时使用真玩家目录
    // ============================================================

    /**
     * 从指定目录读取玩家数据；{@code dir} 为 null 时读取真玩家目录。
     */
    public static CompoundTag loadRealPlayerDataAt(Path dir, UUID uuid) {
        // A null dir routes to the real-player folder, so callers can pass an optional override.
        if (dir == null) return loadRealPlayerData(uuid);
        Path file = dir.resolve(uuid + ".dat");
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[PD] Failed to load player data at {} for {}", dir, uuid, e);
            return null;
        }
    }

    /**
     * 保存玩家数据到指定目录；{@code dir} 为 null 时写入真玩家目录。
     */
    public static boolean saveRealPlayerDataAt(Path dir, UUID uuid, CompoundTag data) {
        if (data == null) return false;
        // Null data is rejected before the dir check, so neither branch writes it.
        if (dir == null) return saveRealPlayerData(uuid, data);
        try {
            Files.createDirectories(dir);
            NbtUtils.addCurrentDataVersion(data);
            NbtIo.writeCompressed(data, dir.resolve(uuid + ".dat"));
            return true;
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[PD] Failed to save player data at {} for {}", dir, uuid, e);
            return false;
        }
    }

    // ============================================================
    // 快照管理 —— 每次覆盖仅保留最新一份，不保留旧数据
    // ============================================================

    // ---- MC 世界目录 ----

    public static Path vanillaPlayerFile(MinecraftServer server, UUID uuid) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat");
    }

    /**
     * 读取 MC 世界目录中的玩家 NBT（支持 DataFixer）。
     *
     * @return 玩家 NBT；.dat 不存在时回退到 .dat_old，两者都不存在返回 {@code null}
     */
    public static CompoundTag loadVanillaPlayerData(MinecraftServer server, UUID uuid) {
        Path file = vanillaPlayerFile(server, uuid);
        if (!Files.exists(file)) {
            // When the main file is missing, falls back to the .dat_old file beside it; with
            // neither present the result is null.
            Path old = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat_old");
            if (!Files.exists(old)) return null;
            file = old;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Only tags holding an int DataVersion are upgraded through the server's DataFixer;
            // tags without one are returned unchanged.
            if (tag != null && tag.contains("DataVersion", Tag.TAG_INT)) {
                tag = DataFixTypes.PLAYER.updateToCurrentVersion(
                        server.getFixerUpper(), tag, tag.getInt("DataVersion"));
            }
            return tag;
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[PD] Failed to load vanilla player data for {}", uuid, e);
            return null;
        }
    }

    /**
     * 覆盖保存 —— 在 {@code <world>/playerdata/<uuid>.dat} 写入传入 tag。
     * 每个 UUID 最多一个 .dat 文件。
     */
    public static void saveVanillaPlayerData(MinecraftServer server, UUID uuid, CompoundTag data) {
        // Null data is ignored, and write errors are only logged, since this method returns
        // nothing.
        if (data == null) return;
        Path file = vanillaPlayerFile(server, uuid);
        try {
            Files.createDirectories(server.getWorldPath(LevelResource.PLAYER_DATA_DIR));
            NbtUtils.addCurrentDataVersion(data);
            NbtIo.writeCompressed(data, file);
        } catch (IOException e) {
            ServerUtilities.LOGGER.error("[PD] Failed to save vanilla player data for {}", uuid, e);
        }
    }

    /** 写入空白模板到 MC 世界目录 */
    public static void writeBlankTemplateToVanilla(MinecraftServer server, UUID uuid) {
        saveVanillaPlayerData(server, uuid, buildBlankTemplate());
    }

    // ============================================================
    // 模板构建
    // ============================================================

    /** 构建空白新玩家 NBT 模板。字段名必须和 {@link net.minecraft.server.level.ServerPlayer#addAdditionalSaveData}
     *  一致——否则实体读不到，就会用 Spawn 点兜底而不是 LoginConfig。 */
    public static CompoundTag buildBlankTemplate() {
        CompoundTag tag = new CompoundTag();
        // The configured dimension id string is written as-is, and Pos holds the configured spawn
        // X, Y and Z as doubles.
        tag.putString("Dimension", LoginConfig.INSTANCE.loginDimension.get());
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(LoginConfig.INSTANCE.spawnX.get()));
        pos.add(DoubleTag.valueOf(LoginConfig.INSTANCE.spawnY.get()));
        pos.add(DoubleTag.valueOf(LoginConfig.INSTANCE.spawnZ.get()));
        tag.put("Pos", pos);
        tag.put("Inventory", new ListTag());
        tag.put("EnderItems", new ListTag());
        // Health 20, food 20, saturation 5, no exhaustion and zero XP, with the first hotbar slot
        // selected.
        tag.putFloat("Health", 20.0f);
        tag.putInt("foodLevel", 20);
        tag.putFloat("foodSaturationLevel", 5.0f);
        tag.putFloat("foodExhaustionLevel", 0.0f);
        tag.putInt("XpLevel", 0);
        tag.putInt("XpP", 0);
        tag.putInt("XpTotal", 0);
        tag.putInt("SelectedItemSlot", 0);
        // The game mode is stored as the adventure mode's id byte.
        tag.putByte("playerGameType", (byte) GameType.ADVENTURE.getId());
        // Stamped with the current version, so loadVanillaPlayerData applies no upgrade to it.
        NbtUtils.addCurrentDataVersion(tag);
        return tag;
    }

    // ============================================================
    // 运行时交互：把 NBT 应用到活动玩家 / 反向提取
    // ============================================================

    /**
     * 把 NBT 数据应用到运行时 ServerPlayer —— 通过原版
     * {@link ServerPlayer#readAdditionalSaveData(CompoundTag)} 统一处理。
     */
    public static boolean applyPlayerDataToRuntime(ServerPlayer player, CompoundTag data) {
        if (data == null) return false;
        try {
            // Any exception from reading the tag into the live player is caught, logged and
            // reported as false.
            player.readAdditionalSaveData(data);
            return true;
        } catch (Exception e) {
            ServerUtilities.LOGGER.error("[PD] Failed to apply player data for {}",
                    player.getName().getString(), e);
            return false;
        }
    }

    // ---- NBT Inventory ↔ Container ----

    public static void fillContainerFromNbtInventory(CompoundTag playerData, Container container,
                                                     HolderLookup.Provider registryAccess) {
        // getList returns an empty list when the key is missing or holds another type, so absent
        // data adds nothing.
        ListTag inventoryTag = playerData.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < inventoryTag.size(); i++) {
            CompoundTag itemTag = inventoryTag.getCompound(i);
            // The Slot byte is read unsigned with & 255, so the stored off-hand value -106 becomes
            // 150.
            int slot = itemTag.getByte("Slot") & 255;
            // Slots 0 to 35 map straight across; other numbers are ignored, and the container is
            // not cleared first, so slots with no entry keep their items.
            if (slot >= 0 && slot < 36) {
                // An item that fails to parse becomes EMPTY and clears its slot.
                container.setItem(slot, ItemStack.parse(registryAccess, itemTag).orElse(ItemStack.EMPTY));
            } else if (slot >= 100 && slot < 104) {
                // Armour slots run from 100, boots, to 103, helmet, onto 39 down to 36; for
                // example slot 102 gives 2 and lands in container slot 37.
                int containerSlot = switch (slot - 100) {
                    case 0 -> 39;  // boots
                    case 1 -> 38;  // leggings
                    case 2 -> 37;  // chestplate
                    default -> 36; // helmet
                };
                container.setItem(containerSlot, ItemStack.parse(registryAccess, itemTag).orElse(ItemStack.EMPTY));
            } else if (slot == 150) {
                // The off-hand slot 150 goes to container slot 40.
                container.setItem(40, ItemStack.parse(registryAccess, itemTag).orElse(ItemStack.EMPTY));
            }
        }
    }

    public static void saveContainerToNbtInventory(CompoundTag playerData, Container container,
                                                   HolderLookup.Provider registryAccess) {
        // A new list is built and replaces any existing Inventory; only non-empty stacks are
        // written.
        ListTag inventoryTag = new ListTag();
        for (int i = 0; i < 36; i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                inventoryTag.add(stack.save(registryAccess, itemTag));
            }
        }
        // Index i pairs the two arrays, so container 39 is saved as slot 100 and 36 as 103, the
        // reverse of the mapping in fillContainerFromNbtInventory.
        int[] armorSlotNbt = {100, 101, 102, 103};
        int[] armorContainerSlot = {39, 38, 37, 36};
        for (int i = 0; i < 4; i++) {
            ItemStack stack = container.getItem(armorContainerSlot[i]);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) armorSlotNbt[i]);
                inventoryTag.add(stack.save(registryAccess, itemTag));
            }
        }
        ItemStack offhand = container.getItem(40);
        if (!offhand.isEmpty()) {
            CompoundTag itemTag = new CompoundTag();
            // -106 = signed byte for 150
            itemTag.putByte("Slot", (byte) -106);
            inventoryTag.add(offhand.save(registryAccess, itemTag));
        }
        // put replaces the whole Inventory list in the caller's tag.
        playerData.put("Inventory", inventoryTag);
    }

    public static void fillContainerFromNbtEnderItems(CompoundTag playerData, Container container,
                                                       HolderLookup.Provider registryAccess) {
        ListTag enderItemsTag = playerData.getList("EnderItems", Tag.TAG_COMPOUND);
        // Each entry goes to the slot its Slot byte names, as in the vanilla file. Slots beyond
        // the container size are dropped. An unparsable entry leaves its slot unchanged.
        for (int i = 0; i < enderItemsTag.size(); i++) {
            CompoundTag itemTag = enderItemsTag.getCompound(i);
            int slot = itemTag.getByte("Slot") & 255;
            if (slot < container.getContainerSize()) {
                ItemStack.parse(registryAccess, itemTag).ifPresent(stack -> container.setItem(slot, stack));
            }
        }
    }

    public static void saveContainerToNbtEnderItems(CompoundTag playerData, Container container,
                                                     HolderLookup.Provider registryAccess) {
        ListTag enderItemsTag = new ListTag();
        // The container's own size sets how many slots are saved.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                // Saved with its Slot byte, as vanilla reads it; empty stacks are skipped.
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                enderItemsTag.add(stack.save(registryAccess, itemTag));
            }
        }
        // put replaces any existing EnderItems list in the caller's tag.
        playerData.put("EnderItems", enderItemsTag);
    }
}
