// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (not the real class): a message to a client.
package net.minecraft.network.protocol;

/** {@code T} names the kind of listener (client side) the packet is meant for. */
public interface Packet<T> {
}
