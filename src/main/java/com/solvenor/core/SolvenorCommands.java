/*
 * Replaces a set of built-in root commands with this mod's own command tree. register first strips
 * each listed name from the dispatcher root with removeLiteral, then hands the same dispatcher to
 * each command class's static register method in turn. removeLiteral deletes the node through the
 * public children collection and then, through reflection, from CommandNode's private "children"
 * and "literals" maps, which are looked up once when the class loads. The removals must all run
 * before the registrations: a name that is still present when a command class adds a node of the
 * same name would be combined with the old vanilla node instead of replacing it.
 */
package com.solvenor.core;

import com.solvenor.Constants;
import com.solvenor.command.admin.BanCommand;
import com.solvenor.command.admin.BanIpCommand;
import com.solvenor.command.admin.BanListCommand;
import com.solvenor.command.admin.ClearChatCommand;
import com.solvenor.command.admin.ClearCommand;
import com.solvenor.command.admin.FlyCommand;
import com.solvenor.command.admin.FreezeCommand;
import com.solvenor.command.admin.GamemodeCommand;
import com.solvenor.command.admin.GcCommand;
import com.solvenor.command.admin.GodCommand;
import com.solvenor.command.admin.InvseeCommand;
import com.solvenor.command.admin.JailCommands;
import com.solvenor.command.admin.KickCommand;
import com.solvenor.command.admin.KillCommand;
import com.solvenor.command.admin.MuteCommands;
import com.solvenor.command.admin.StorageMigrationCommand;
import com.solvenor.command.admin.TempBanCommand;
import com.solvenor.command.admin.UnbanCommand;
import com.solvenor.command.admin.UnbanIpCommand;
import com.solvenor.command.admin.VanishCommand;
import com.solvenor.command.admin.WhoisCommand;
import com.solvenor.command.economy.EconomyCommand;
import com.solvenor.command.home.DeleteHomeCommand;
import com.solvenor.command.home.HomeCommand;
import com.solvenor.command.home.ListHomesCommand;
import com.solvenor.command.home.SetHomeCommand;
import com.solvenor.command.kit.CreateKitCommand;
import com.solvenor.command.kit.DeleteKitCommand;
import com.solvenor.command.player.AfkCommand;
import com.solvenor.command.player.EnderChestCommand;
import com.solvenor.command.player.FeedCommand;
import com.solvenor.command.player.HatCommand;
import com.solvenor.command.player.HealCommand;
import com.solvenor.command.player.KitCommand;
import com.solvenor.command.player.NearCommand;
import com.solvenor.command.player.NickCommand;
import com.solvenor.command.player.RealNameCommand;
import com.solvenor.command.player.RepairCommand;
import com.solvenor.command.player.SuicideCommand;
import com.solvenor.command.server.EffectCommand;
import com.solvenor.command.server.HelpCommand;
import com.solvenor.command.server.HelpopCommand;
import com.solvenor.command.server.HelpopReplyCommand;
import com.solvenor.command.server.ListCommand;
import com.solvenor.command.server.MailCommand;
import com.solvenor.command.server.MessageCommands;
import com.solvenor.command.server.MotdCommand;
import com.solvenor.command.server.RulesCommand;
import com.solvenor.command.server.SetSpawnCommand;
import com.solvenor.command.server.SpawnCommand;
import com.solvenor.command.server.TabCommand;
import com.solvenor.command.server.TimeCommand;
import com.solvenor.command.server.WeatherCommand;
import com.solvenor.command.teleport.BackCommand;
import com.solvenor.command.teleport.TeleportCommands;
import com.solvenor.command.teleport.TeleportRequestCommands;
import com.solvenor.command.warp.DeleteWarpCommand;
import com.solvenor.command.warp.ListWarpsCommand;
import com.solvenor.command.warp.SetWarpCommand;
import com.solvenor.command.warp.WarpCommand;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class SolvenorCommands {
    /**
     * Resolved once during class initialisation and shared by every removeLiteral call; null when
     * the field cannot be found, in which case removal relies on the children collection alone.
     */
    private static final Field CHILDREN_FIELD = findField("children");
    /**
     * Same lookup as CHILDREN_FIELD; both fields must be present for the reflective step in
     * removeLiteral to run.
     */
    private static final Field LITERALS_FIELD = findField("literals");

    /**
     * Static-only holder; never instantiated.
     */
    private SolvenorCommands() {
    }

    /**
     * Called with the server's command dispatcher; only the dispatcher is passed on, and each call
     * below adds its commands under the same root that was just cleaned.
     */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher,
                                final CommandBuildContext buildContext,
                                final Commands.CommandSelection selection) {
        // The root is read once, so every removal acts on the same node that the register calls
        // below add to.
        final CommandNode<CommandSourceStack> root = dispatcher.getRoot();

        // Remove vanilla commands that we override
        removeLiteral(root, "tp");
        removeLiteral(root, "msg");
        removeLiteral(root, "kill");
        removeLiteral(root, "help");
        removeLiteral(root, "kick");
        removeLiteral(root, "ban");
        removeLiteral(root, "ban-ip");
        removeLiteral(root, "pardon-ip");
        removeLiteral(root, "tempban");
        removeLiteral(root, "banlist");
        removeLiteral(root, "time");
        removeLiteral(root, "effect");
        removeLiteral(root, "tell");
        removeLiteral(root, "list");
        removeLiteral(root, "weather");
        removeLiteral(root, "clear");

        // Registration starts only after every removal above, so any removed name that a command
        // class adds again starts from an empty slot rather than the vanilla node.
        SpawnCommand.register(dispatcher);
        SetSpawnCommand.register(dispatcher);
        SetHomeCommand.register(dispatcher);
        HomeCommand.register(dispatcher);
        DeleteHomeCommand.register(dispatcher);
        ListHomesCommand.register(dispatcher);
        SetWarpCommand.register(dispatcher);
        WarpCommand.register(dispatcher);
        DeleteWarpCommand.register(dispatcher);
        ListWarpsCommand.register(dispatcher);
        BackCommand.register(dispatcher);
        HealCommand.register(dispatcher);
        FeedCommand.register(dispatcher);
        EconomyCommand.register(dispatcher);
        AfkCommand.register(dispatcher);
        FlyCommand.register(dispatcher);
        VanishCommand.register(dispatcher);
        HelpCommand.register(dispatcher);
        RulesCommand.register(dispatcher);
        BanCommand.register(dispatcher);
        BanIpCommand.register(dispatcher);
        TempBanCommand.register(dispatcher);
        UnbanCommand.register(dispatcher);
        UnbanIpCommand.register(dispatcher);
        BanListCommand.register(dispatcher);
        JailCommands.register(dispatcher);
        FreezeCommand.register(dispatcher);
        GamemodeCommand.register(dispatcher);
        GodCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        KitCommand.register(dispatcher);
        SuicideCommand.register(dispatcher);
        KickCommand.register(dispatcher);
        ClearChatCommand.register(dispatcher);
        ClearCommand.register(dispatcher);
        GcCommand.register(dispatcher);
        TeleportCommands.register(dispatcher);
        TeleportRequestCommands.register(dispatcher);
        MessageCommands.register(dispatcher);
        HelpopCommand.register(dispatcher);
        HelpopReplyCommand.register(dispatcher);
        MotdCommand.register(dispatcher);
        ListCommand.register(dispatcher);
        MailCommand.register(dispatcher);
        HatCommand.register(dispatcher);
        InvseeCommand.register(dispatcher);
        RealNameCommand.register(dispatcher);
        EnderChestCommand.register(dispatcher);
        NickCommand.register(dispatcher);
        NearCommand.register(dispatcher);
        RepairCommand.register(dispatcher);
        MuteCommands.register(dispatcher);
        TimeCommand.register(dispatcher);
        TabCommand.register(dispatcher);
        WeatherCommand.register(dispatcher);
        EffectCommand.register(dispatcher);
        WhoisCommand.register(dispatcher);
        CreateKitCommand.register(dispatcher);
        DeleteKitCommand.register(dispatcher);
        StorageMigrationCommand.register(dispatcher);
    }

    /**
     * Detaches one top-level literal by name; a null root or a name not present in the tree is a
     * silent no-op, so listing a name the server does not define is harmless.
     */
    private static void removeLiteral(final CommandNode<CommandSourceStack> root, final String literal) {
        if (root == null) {
            return;
        }
        // getChild looks the name up directly; a missing name returns null and ends the method
        // before any map is touched.
        final CommandNode<CommandSourceStack> child = root.getChild(literal);
        if (child == null) {
            return;
        }

        // Removes the node through the public collection first, so the node is gone from it even
        // when the reflective step below cannot run.
        root.getChildren().remove(child);

        // Without both cached fields the method stops here; the public removal above is then the
        // only change made.
        if (CHILDREN_FIELD == null || LITERALS_FIELD == null) {
            return;
        }

        // Reads the node's own maps and drops the name key from each, so neither the child lookup
        // nor the literal lookup can still reach the removed node.
        try {
            @SuppressWarnings("unchecked")
            final Map<String, CommandNode<CommandSourceStack>> children = (Map<String, CommandNode<CommandSourceStack>>) CHILDREN_FIELD.get(root);
            @SuppressWarnings("unchecked")
            final Map<String, CommandNode<CommandSourceStack>> literals = (Map<String, CommandNode<CommandSourceStack>>) LITERALS_FIELD.get(root);
            // Either map may be null, so each removal is guarded separately; removing a key that
            // is already gone is harmless.
            if (children != null) {
                children.remove(literal);
            }
            if (literals != null) {
                literals.remove(literal);
            }
        } catch (final IllegalAccessException exception) {
            // An access failure is logged with the literal's name and swallowed, so one failed
            // removal does not stop the remaining removals or the registrations.
            Constants.LOG.warn("Failed to remove vanilla command '{}'.", literal, exception);
        }
    }

    /**
     * Looks up a field declared on CommandNode itself and makes it accessible; a missing field is
     * logged once at class load and yields null, and removeLiteral checks for that null before
     * using reflection.
     */
    private static Field findField(final String name) {
        try {
            final Field field = CommandNode.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (final NoSuchFieldException exception) {
            Constants.LOG.error("Unable to access CommandNode field '{}' for command replacement.", name, exception);
            return null;
        }
    }
}
