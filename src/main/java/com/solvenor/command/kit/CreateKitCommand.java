/*
 * Registers a createkit command that saves copies of every non-empty slot in the executing
 * player's inventory as a named kit, with an optional cooldown. There are two ways to run it: with
 * a name only, which passes a cooldown of 0 and no cooldown text, or with a name and a cooldown
 * word. Both paths go to createKit, which gathers the copies, stores them through KitStorage, and
 * reports the saved kit and its permission node. An empty inventory or a rejected duration is
 * raised as a command syntax error.
 */
package com.solvenor.command.kit;

import com.solvenor.command.util.DurationParser;
import com.solvenor.data.KitData;
import com.solvenor.localization.Localization;
import com.solvenor.managers.KitManager;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.KitStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class CreateKitCommand {
    /**
     * Built once when the class loads, so the localized message is resolved then rather than each
     * time the command fails.
     */
    private static final SimpleCommandExceptionType NO_ITEMS = new SimpleCommandExceptionType(Localization.formatted("commands.solvenor.createkit.no_items"));
    private static final DynamicCommandExceptionType INVALID_DURATION = new DynamicCommandExceptionType(
        input -> Localization.formatted("commands.solvenor.createkit.invalid_duration", input));

    private CreateKitCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("createkit")
            .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_CREATE_KIT))
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(context -> createKit(context, StringArgumentType.getString(context, "name"), 0L, null))
                .then(Commands.argument("cooldown", StringArgumentType.word())
                    .executes(context -> {
                        String cooldownInput = StringArgumentType.getString(context, "cooldown");
                        // INVALID_DURATION is passed in so the parser can report a rejected
                        // cooldown word with the createkit-specific message that carries the raw
                        // input.
                        long cooldownSeconds = DurationParser.parse(cooldownInput, INVALID_DURATION);
                        // The typed text is passed along with the seconds, so the confirmation
                        // shows the cooldown exactly as the player wrote it rather than as a
                        // reformatted number.
                        return createKit(context, StringArgumentType.getString(context, "name"), cooldownSeconds, cooldownInput);
                    }))));
    }

    private static int createKit(CommandContext<CommandSourceStack> context, String kitName, long cooldownSeconds, String cooldownInput) throws CommandSyntaxException {
        // A non-player source, such as the console, fails here before any inventory is read.
        ServerPlayer player = context.getSource().getPlayerOrException();

        List<ItemStack> items = collectItems(player);
        // Checked before storage is touched, so no kit with zero items is ever saved.
        if (items.isEmpty()) {
            throw NO_ITEMS.create();
        }

        KitStorage storage = KitStorage.get(context.getSource().getServer());
        KitData kit = storage.saveKit(kitName, items, cooldownSeconds);

        // The name-only form always takes the else branch. So does a cooldown word that the parser
        // turns into 0 seconds.
        if (cooldownSeconds > 0L && cooldownInput != null) {
            Component message = Localization.formatted(
                "commands.solvenor.createkit.saved",
                kit.name(),
                Component.literal(cooldownInput)
            );
            player.sendSystemMessage(message);
        } else {
            player.sendSystemMessage(Localization.formatted("commands.solvenor.createkit.saved_no_cooldown", kit.name()));
        }

        // Tells the creator which permission node grants access to the new kit, derived from the
        // stored kit's name.
        player.sendSystemMessage(Localization.formatted(
            "commands.solvenor.createkit.permission",
            KitManager.permissionNode(kit.name())
        ));

        // The command result is the number of stored stacks, so a kit made from 5 occupied slots
        // returns 5.
        return kit.items().size();
    }

    private static List<ItemStack> collectItems(ServerPlayer player) {
        List<ItemStack> items = new ArrayList<>();
        Inventory inventory = player.getInventory();
        // Walks every slot index the inventory reports as its container size, not just the hotbar.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                // Stores a copy, so the kit does not change when the live stack later changes, and
                // the player keeps their items.
                items.add(stack.copy());
            }
        }
        return items;
    }
}
