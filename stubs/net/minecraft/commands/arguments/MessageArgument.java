// Stand-in for Minecraft's net.minecraft.commands.arguments.MessageArgument (not the real class): the rest of the line.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class MessageArgument implements ArgumentType<MessageArgument.Message> {
    private MessageArgument() {
    }

    public static MessageArgument message() {
        return new MessageArgument();
    }

    /** The text typed. */
    public record Message(String text) {
    }

    @Override
    public Message parse(StringReader reader) {
        // Selectors such as @p stay as typed here; the game's MessageArgument replaces them with
        // entity names.
        String text = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return new Message(text);
    }

    public static Component getMessage(CommandContext<CommandSourceStack> context, String name) {
        return Component.literal(context.getArgument(name, Message.class).text());
    }
}
