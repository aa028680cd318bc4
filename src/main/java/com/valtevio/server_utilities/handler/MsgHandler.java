/*
 * Watches every command a player runs and, when it resolves to msg, tell or w, reports the private
 * message to operators. onCommand takes the parse results the event carries and finds the command
 * name in the deepest child context. It then pulls the targets selector and the message argument
 * through getArgumentSafe, which searches the context chain from the root. For each resolved
 * target it logs one line and sends a gray italic line, built from the msg.monitor_format language
 * entry, to every online player with permission level 2 or above except the sender and that
 * target. The event is only read here and never cancelled or changed.
 */
package com.valtevio.server_utilities.handler;

import com.valtevio.server_utilities.ServerUtilities;
import com.valtevio.server_utilities.config.Lang;
import com.valtevio.server_utilities.config.MsgConfig;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;

/**
 * /msg、/tell、/w 命令监控。
 * 玩家发送私聊时，向除发送方和接收方以外的所有 OP 玩家广播私聊信息。
 */
@EventBusSubscriber(modid = "server_utilities")
public class MsgHandler {

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // The config switch is checked first, so a disabled monitor skips all parsing work.
        if (!MsgConfig.INSTANCE.msgMonitorEnabled.get()) return;

        ParseResults<CommandSourceStack> parse = event.getParseResults();
        CommandSourceStack source = parse.getContext().getSource();
        // Only player sources go on; console and other non-player sources return here, which also
        // means source.getPlayer() below returns a player.
        if (!source.isPlayer()) return;

        // 从 ParseResults 提取命令名（最深层上下文的第一个节点名）
        var root = parse.getContext();
        // Walks to the deepest child context and takes the name of its first node. An empty node
        // list there means nothing was parsed, so nothing is monitored. A redirect such as /tell
        // or /w goes on in a child context that starts at the /msg node, so that node's name is
        // taken then.
        var last = root;
        while (last.getChild() != null) {
            last = last.getChild();
        }
        if (last.getNodes().isEmpty()) return;

        // The deepest context's root name is used when it has one. Brigadier's dispatcher root has
        // an empty name, so a plain /msg Steve hi falls back to node 0, the msg literal.
        String cmdName = last.getRootNode().getName().isEmpty()
                ? last.getNodes().get(0).getNode().getName() : last.getRootNode().getName();
        // 只监控 msg/tell/w
        if (!cmdName.equals("msg") && !cmdName.equals("tell") && !cmdName.equals("w")) {
            return;
        }

        // 获取目标选择器和消息参数
        Object targetsRaw = getArgumentSafe(root, "targets");
        Object messageRaw = getArgumentSafe(root, "message");

        // The pattern checks also drop commands where either argument is absent or has another
        // type.
        if (!(targetsRaw instanceof EntitySelector selector)) return;
        if (!(messageRaw instanceof MessageArgument.Message msgArg)) return;

        String content = msgArg.text();
        if (content.isBlank()) return;

        // 查找实际目标玩家
        List<ServerPlayer> targets;
        try {
            // The selector is resolved with the sender's own source; a selector error only skips
            // monitoring here.
            targets = selector.findPlayers(source);
        } catch (CommandSyntaxException e) {
            return;
        }
        if (targets.isEmpty()) return;

        ServerPlayer sender = source.getPlayer();
        String senderName = sender.getName().getString();
        PlayerList playerList = sender.server.getPlayerList();

        for (ServerPlayer target : targets) {
            String displayName = target.getName().getString();
            // 服务端控制台日志
            ServerUtilities.LOGGER.info("[MSG] {} -> {}: {}", senderName, displayName, content);

            // OP 广播
            String formatted = Lang.get("msg.monitor_format",
                    "sender", senderName,
                    "target", displayName,
                    "message", content);
            Component monitorMsg = Component.literal(formatted)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);

            // The loop walks a copy of the online list, so it runs over a fixed set of players.
            for (ServerPlayer admin : List.copyOf(playerList.getPlayers())) {
                // Level 2 is the permission threshold for receiving the report; the sender and the
                // current target are skipped.
                if (admin.hasPermissions(2) &&
                        !admin.getUUID().equals(sender.getUUID()) &&
                        !admin.getUUID().equals(target.getUUID())) {
                    admin.sendSystemMessage(monitorMsg);
                }
            }
        }
    }

    /**
     * 从 ParseResults 命令树中安全提取参数（沿 child chain 搜索）。
     */
    private static Object getArgumentSafe(CommandContextBuilder<CommandSourceStack> root, String name) {
        // Walks from the root down the child chain and returns the parsed result of the first
        // context that holds the named argument, so the match nearest the root wins; null when no
        // context has it.
        var ctx = root;
        while (ctx != null) {
            var parsed = ctx.getArguments().get(name);
            if (parsed != null) {
                return parsed.getResult();
            }
            ctx = ctx.getChild();
        }
        return null;
    }
}
