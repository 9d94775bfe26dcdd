// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie (not the real class): login details.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public record CommonListenerCookie(GameProfile gameProfile) {
}
