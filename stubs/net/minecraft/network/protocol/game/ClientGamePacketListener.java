// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (not the real class).
package net.minecraft.network.protocol.game;

/** Marks packets that go to a client in game. */
public interface ClientGamePacketListener {
}
