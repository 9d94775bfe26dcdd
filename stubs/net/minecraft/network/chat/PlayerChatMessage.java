// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage (not the real class): the text a player sent.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
