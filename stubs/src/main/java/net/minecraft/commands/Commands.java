// Stand-in for Minecraft's Commands: the dispatcher, running typed commands (CommandEvent first) and the vanilla commands this host offers.
package net.minecraft.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Takes no arguments and registers only the commands below; Minecraft's takes a command
     * selection and build context.
     */
    public Commands() {
        registerVanilla();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a typed command line; a leading slash is stripped first. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        CommandEvent event = NeoForge.EVENT_BUS.post(new CommandEvent(parse));
        if (event.isCanceled()) return;
        try {
            dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage() + ": " + command));
        } catch (RuntimeException e) {
            MinecraftServer.LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    private static String word(CommandContext<CommandSourceStack> ctx, String name) { return StringArgumentType.getString(ctx, name); }

    private static int number(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        try {
            return Integer.parseInt(word(ctx, name));
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + word(ctx, name) + "'");
        }
    }

    private static <T> T registered(net.minecraft.core.DefaultedRegistry<T> registry, String id, String what) throws CommandSyntaxException {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !registry.containsKey(rl)) throw new CommandSyntaxException("Unknown " + what + " '" + id + "'");
        return registry.get(rl);
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> ctx, String x, String y, String z) throws CommandSyntaxException {
        return new BlockPos(number(ctx, x), number(ctx, y), number(ctx, z));
    }

    private static ServerLevel level(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().isPlayer() ? ctx.getSource().getPlayer().serverLevel() : ctx.getSource().getServer().overworld();
    }

    private void registerVanilla() {
        // Ops each target even if already an operator; Minecraft takes game profiles, skips
        // existing operators and fails if none changed.
        dispatcher.register(literal("op").requires(s -> s.hasPermission(3))
                .then(argument("targets", EntityArgument.players()).executes(ctx -> {
                    Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                    for (ServerPlayer p : targets) {
                        ctx.getSource().getServer().getPlayerList().op(p.getGameProfile());
                        ctx.getSource().sendSuccess(() -> Component.literal("Made " + p.getName().getString() + " a server operator"), true);
                    }
                    return targets.size();
                })));
        // Any parsed count is given as one stack; Minecraft requires at least 1, splits stacks by
        // maximum size and drops what does not fit.
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2))
                .then(argument("targets", EntityArgument.players()).then(argument("item", StringArgumentType.word())
                        .executes(ctx -> give(ctx, 1))
                        .then(argument("count", StringArgumentType.word()).executes(ctx -> give(ctx, number(ctx, "count")))))));
        // Only add with levels exists; Minecraft also has points, its default unit, plus set and
        // query.
        dispatcher.register(literal("xp").requires(s -> s.hasPermission(2))
                .then(literal("add").then(argument("targets", EntityArgument.players()).then(argument("amount", StringArgumentType.word())
                        .then(literal("levels").executes(ctx -> {
                            int amount = number(ctx, "amount");
                            Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                            targets.forEach(p -> p.giveExperienceLevels(amount));
                            ctx.getSource().sendSuccess(() -> Component.literal("Gave " + amount + " experience levels to " + targets.size() + " players"), true);
                            return targets.size();
                        }))))));
        // Counts every target even if its mode was unchanged; Minecraft counts only players whose
        // mode changed.
        dispatcher.register(literal("gamemode").requires(s -> s.hasPermission(2))
                .then(argument("gamemode", StringArgumentType.word())
                        .executes(ctx -> gamemode(ctx, java.util.List.of(ctx.getSource().getPlayerOrException())))
                        .then(argument("target", EntityArgument.players()).executes(ctx -> gamemode(ctx, EntityArgument.getPlayers(ctx, "target"))))));
        // Coordinates must be plain numbers; Minecraft also accepts relative ~ and local ^ forms.
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(2))
                .then(argument("targets", EntityArgument.players()).then(argument("x", StringArgumentType.word())
                        .then(argument("y", StringArgumentType.word()).then(argument("z", StringArgumentType.word()).executes(ctx -> {
                            double x = Double.parseDouble(word(ctx, "x")), y = Double.parseDouble(word(ctx, "y")), z = Double.parseDouble(word(ctx, "z"));
                            Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                            for (ServerPlayer p : targets) p.teleportTo(p.serverLevel(), x, y, z, p.getYRot(), p.getXRot());
                            return targets.size();
                        }))))));
        // Succeeds and returns 1 whatever setBlockAndUpdate returns; Minecraft fails when the
        // block is unchanged and accepts block properties.
        dispatcher.register(literal("setblock").requires(s -> s.hasPermission(2))
                .then(argument("x", StringArgumentType.word()).then(argument("y", StringArgumentType.word()).then(argument("z", StringArgumentType.word())
                        .then(argument("block", StringArgumentType.word()).executes(ctx -> {
                            BlockState state = registered(BuiltInRegistries.BLOCK, word(ctx, "block"), "block").defaultBlockState();
                            BlockPos p = pos(ctx, "x", "y", "z");
                            level(ctx).setBlockAndUpdate(p, state);
                            ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at " + p), true);
                            return 1;
                        }))))));
        // Succeeds even if no block changed and has no volume cap; Minecraft fails on zero changes
        // and limits the volume.
        dispatcher.register(literal("fill").requires(s -> s.hasPermission(2))
                .then(argument("x1", StringArgumentType.word()).then(argument("y1", StringArgumentType.word()).then(argument("z1", StringArgumentType.word())
                        .then(argument("x2", StringArgumentType.word()).then(argument("y2", StringArgumentType.word()).then(argument("z2", StringArgumentType.word())
                                .then(argument("block", StringArgumentType.word()).executes(ctx -> {
                                    BlockState state = registered(BuiltInRegistries.BLOCK, word(ctx, "block"), "block").defaultBlockState();
                                    BlockPos a = pos(ctx, "x1", "y1", "z1"), b = pos(ctx, "x2", "y2", "z2");
                                    int n = 0;
                                    for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
                                        for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                                            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                                                if (level(ctx).setBlockAndUpdate(new BlockPos(x, y, z), state)) n++;
                                    int filled = n;
                                    ctx.getSource().sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
                                    return filled;
                                })))))))));
        var msg = dispatcher.register(literal("msg").then(argument("targets", EntityArgument.players()).then(argument("message", MessageArgument.message()).executes(ctx -> {
            String text = ctx.getArgument("message", MessageArgument.Message.class).text();
            String from = ctx.getSource().isPlayer() ? ctx.getSource().getPlayer().getName().getString() : "Server";
            Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
            for (ServerPlayer target : targets) {
                target.sendSystemMessage(Component.literal(from + " whispers to you: " + text).withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
                ctx.getSource().sendSuccess(() -> Component.literal("You whisper to " + target.getName().getString() + ": " + text), false);
            }
            return targets.size();
        }))));
        dispatcher.register(literal("tell").redirect(msg));
        dispatcher.register(literal("w").redirect(msg));
        dispatcher.register(literal("stop").requires(s -> s.hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            ctx.getSource().getServer().stop();
            return 1;
        }));
    }

    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        var item = registered(BuiltInRegistries.ITEM, word(ctx, "item"), "item");
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        for (ServerPlayer p : targets) p.getInventory().add(new ItemStack(item, count));
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + item + "] to " + targets.size() + " players"), true);
        return targets.size();
    }

    private static int gamemode(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets) throws CommandSyntaxException {
        GameType type = GameType.byName(word(ctx, "gamemode"));
        if (type == null) throw new CommandSyntaxException("Unknown game mode '" + word(ctx, "gamemode") + "'");
        for (ServerPlayer p : targets) {
            p.setGameMode(type);
            ctx.getSource().sendSuccess(() -> Component.literal("Set " + p.getName().getString() + "'s game mode to " + type.getName()), true);
        }
        return targets.size();
    }
}
