/*
 * Builds the /list output: online players grouped by their primary permission group, in a
 * configured group order. Vanished players are left out unless the sender may see them. Group
 * titles come from configured display names, and the header and the returned result count only the
 * players actually listed.
 */
package com.solvenor.command.server;

import com.solvenor.chat.ChatFormatter;
import com.solvenor.config.ModConfig;
import com.solvenor.localization.Localization;
import com.solvenor.managers.VanishManager;
import com.solvenor.permission.LuckPermsMetaUtil;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class ListCommand {
    private ListCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("list")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_LIST))
            .executes(ListCommand::list));
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ModConfig.ListSettings settings = ModConfig.get().list();
        PlayerList playerList = source.getServer().getPlayerList();
        // Without the see-hidden permission, vanished players are skipped entirely, so they add
        // neither a name nor a count.
        boolean seeHidden = SolvenorPermissions.check(source, SolvenorPermission.COMMAND_LIST_SEE_HIDDEN);

        Map<String, List<String>> groups = new LinkedHashMap<>();
        // Seeding the insertion-ordered map from groupOrder fixes the print order and marks which
        // groups are known; a group added only through computeIfAbsent is printed after all
        // configured ones.
        settings.groupOrder().forEach(group -> groups.put(group, new ArrayList<>()));
        int shown = 0;
        for (ServerPlayer player : playerList.getPlayers()) {
            if (!seeHidden && VanishManager.isVanished(player)) {
                continue;
            }
            String group = LuckPermsMetaUtil.getPrimaryGroup(player);
            // An unknown or missing primary group falls back to the default group; for example,
            // with groupOrder [admin, member] and default member, a player whose group is vip is
            // listed under member.
            if (group == null || !groups.containsKey(group)) {
                group = settings.defaultGroup();
            }
            groups.computeIfAbsent(group, key -> new ArrayList<>()).add(player.getName().getString());
            shown++;
        }

        // The header's online figure is the number of listed players, not the size of the player
        // list, so hidden players are not revealed by the count.
        int online = shown;
        source.sendSuccess(() -> Localization.formatted("commands.solvenor.list.header", online, playerList.getMaxPlayers()), false);
        groups.forEach((group, names) -> {
            if (names.isEmpty()) {
                return;
            }
            // Display names may use legacy formatting codes; a group without a configured name
            // shows its key, and a null conversion falls back to the plain key.
            Component title = ChatFormatter.legacyToComponent(settings.groupDisplayNames().getOrDefault(group, group));
            Component line = Localization.formatted("commands.solvenor.list.group",
                title == null ? Component.literal(group) : title, String.join(", ", names));
            source.sendSuccess(() -> line, false);
        });
        return online;
    }
}
