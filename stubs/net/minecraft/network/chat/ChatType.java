// Stand-in for Minecraft's net.minecraft.network.chat.ChatType (not the real class): the "chat" type bound to a sender.
package net.minecraft.network.chat;

import net.minecraft.world.entity.Entity;

public final class ChatType {
    public static final ChatType CHAT = new ChatType();

    private ChatType() {
    }

    public static Bound bind(ChatType type, Entity sender) {
        return new Bound(type, sender);
    }

    public record Bound(ChatType chatType, Entity sender) {
    }
}
