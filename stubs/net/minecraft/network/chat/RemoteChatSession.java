// Stand-in for Minecraft's net.minecraft.network.chat.RemoteChatSession (not the real class): only the Data type,
// named by the tab-list packet entry.
package net.minecraft.network.chat;

public final class RemoteChatSession {
    private RemoteChatSession() {
    }

    public static final class Data {
    }
}
