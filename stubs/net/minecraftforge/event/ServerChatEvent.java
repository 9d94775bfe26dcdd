// Stand-in for Forge's net.minecraftforge.event.ServerChatEvent (not the real class): a player's chat line, cancellable.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/**
 * Carries no formatted message or username, unlike Forge's event.
 */
public final class ServerChatEvent {
    public static final CancellableEventBus<ServerChatEvent> BUS = new CancellableEventBus<>();

    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getRawText() {
        return rawText;
    }
}
