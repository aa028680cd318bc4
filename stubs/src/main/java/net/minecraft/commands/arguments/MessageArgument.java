// Stand-in for Minecraft's MessageArgument: the rest of the line as a chat message.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class MessageArgument implements ArgumentType<MessageArgument.Message> {
    public record Message(String text) {}

    public static MessageArgument message() { return new MessageArgument(); }

    @Override
    public Message parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return new Message(text);
    }
}
