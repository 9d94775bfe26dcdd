/*
 * Connects the mod to Forge at load time: the constructor subscribes one listener per server
 * event. Each listener narrows its event to a server-side player and hands plain arguments to
 * SolvenorCommonEvents, ChatFormatter, TabManager or SolvenorMod. No state is kept here, so every
 * handler is a thin adapter from Forge event objects to those shared handlers.
 */
package com.solvenor;

import com.solvenor.chat.ChatFormatter;
import com.solvenor.event.SolvenorCommonEvents;
import com.solvenor.managers.TabManager;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(Constants.MOD_ID)
public final class Solvenor {
    /**
     * Only common setup is bound to the mod bus group taken from the loading context; all other
     * listeners go on the game-wide buses of their own event types.
     */
    public Solvenor(FMLJavaModLoadingContext context) {
        var modBusGroup = context.getModBusGroup();
        FMLCommonSetupEvent.getBus(modBusGroup).addListener(this::commonSetup);
        RegisterCommandsEvent.BUS.addListener(this::registerCommands);
        ServerChatEvent.BUS.addListener(this::handleChatMessage);
        TickEvent.ServerTickEvent.Post.BUS.addListener(this::handleServerTick);
        TickEvent.PlayerTickEvent.Post.BUS.addListener(this::handlePlayerTick);
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(this::handlePlayerJoin);
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(this::handlePlayerQuit);
        LivingDamageEvent.BUS.addListener(this::handlePlayerDamage);
        LivingDeathEvent.BUS.addListener(this::handlePlayerDeath);
        PlayerEvent.TabListNameFormat.BUS.addListener(this::handleTabListName);
    }

    /**
     * enqueueWork runs init on the main thread after parallel setup, so config, kits, localization
     * and permissions load there.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(SolvenorMod::init);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        SolvenorMod.registerCommands(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
    }

    /**
     * The boolean is returned to the event bus as this listener's result. A null sender gives
     * false and leaves the event alone; otherwise ChatFormatter decides, returning true once it
     * has sent or refused the message itself.
     */
    private boolean handleChatMessage(ServerChatEvent event) {
        var sender = event.getPlayer();
        if (sender == null) {
            return false;
        }

        var level = sender.level();
        var playerList = level.getServer().getPlayerList();
        return ChatFormatter.handle(
                playerList,
                sender,
                event.getRawText(),
                ChatType.bind(ChatType.CHAT, sender));
    }

    private void handleServerTick(TickEvent.ServerTickEvent.Post event) {
        SolvenorCommonEvents.onServerTick(event.server());
    }

    /**
     * The instanceof checks here and in the handlers below drop client-side and non-player
     * entities, so the shared handlers only receive ServerPlayer instances.
     */
    private void handlePlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (event.player() instanceof ServerPlayer serverPlayer) {
            SolvenorCommonEvents.onPlayerTick(serverPlayer);
        }
    }

    private void handlePlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            SolvenorCommonEvents.onPlayerJoin(serverPlayer);
        }
    }

    private void handlePlayerQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            SolvenorCommonEvents.onPlayerQuit(serverPlayer);
        }
    }

    private void handlePlayerDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            SolvenorCommonEvents.onPlayerDamaged(serverPlayer);
        }
    }

    private void handlePlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // A missing damage source is passed on as a null cause instead of throwing.
            String cause = event.getSource() == null ? null : event.getSource().getMsgId();
            SolvenorCommonEvents.onPlayerDeath(serverPlayer, cause);
        }
    }

    /**
     * When TabManager has no display component for the player, the event is left untouched and the
     * default tab-list name is shown.
     */
    private void handleTabListName(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            Component display = TabManager.getDisplay(serverPlayer);
            if (display != null) {
                event.setDisplayName(display);
            }
        }
    }
}
