/*
 * Hooks four PlayerList points: chat broadcasts go through ChatFormatter first, a banned profile
 * with no readable ban entry is refused with the generic banned message, and after a player is
 * removed or placed the tab and jail handlers run.
 */
package com.solvenor.mixin;

import com.solvenor.chat.ChatFormatter;
import com.solvenor.command.admin.JailHooks;
import com.solvenor.managers.TabManager;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserBanList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public class MixinPlayerList {
    @Inject(method = "broadcastChatMessage", at = @At("HEAD"), cancellable = true)
    private void solvenor$formatChat(PlayerChatMessage message, CommandSourceStack source, ChatType.Bound chatType,
            CallbackInfo ci) {
        // When ChatFormatter reports that the platform handles broadcasts, vanilla runs untouched;
        // otherwise vanilla is cancelled only when handle returns true.
        if (ChatFormatter.isPlatformHandlingBroadcast()) {
            return;
        }
        // The cast through Object lets the mixin treat itself as the PlayerList it is merged into
        // at runtime.
        PlayerList playerList = (PlayerList) (Object) this;
        if (ChatFormatter.handle(playerList, message, source, chatType)) {
            ci.cancel();
        }
    }

    @Inject(method = "canPlayerLogin", at = @At("HEAD"), cancellable = true)
    private void solvenor$handleMissingBanEntry(SocketAddress socketAddress, NameAndId profile,
            CallbackInfoReturnable<Component> cir) {
        PlayerList playerList = (PlayerList) (Object) this;
        UserBanList banList = playerList.getBans();
        // Catches a profile reported banned that has no entry to read, and rejects it before the
        // vanilla check runs.
        if (banList.isBanned(profile) && banList.get(profile) == null) {
            cir.setReturnValue(Component.translatable("multiplayer.disconnect.banned"));
            cir.cancel();
        }
    }

    @Inject(method = "remove", at = @At("TAIL"))
    private void solvenor$cleanupTabState(ServerPlayer player, CallbackInfo ci) {
        TabManager.handlePlayerQuit(player);
    }

    @Inject(method = "placeNewPlayer", at = @At("TAIL"))
    private void solvenor$enforceJail(Connection connection, ServerPlayer player, CommonListenerCookie cookie,
            CallbackInfo ci) {
        JailHooks.handlePlayerJoin(player);
    }
}
