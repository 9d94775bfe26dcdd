/*
 * Checks player-focused commands by joining players into an ExampleHost, changing their live
 * ServerPlayer state directly, running commands, and then asserting both the chat lines and the
 * resulting health, food, items and open menus. Most tests build one host on the per-test world
 * directory. The ender chest test builds a second host on the same directory to show that chest
 * contents survive a restart. stack builds item stacks from registry ids, and menu reads the chest
 * container that a command opened for a player.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /heal, /feed, /hat, /repair, /suicide, /near, /enderchest, /invsee, /clear through the example host. */
class PlayerCommandsTest {
    /**
     * A new directory for each test; ender chest files are kept under solvenor/enderchests inside
     * it.
     */
    @TempDir
    Path world;

    /**
     * Resolves "minecraft:" plus id in the item registry, and orElseThrow fails the test on a bad
     * id. Damage is set after creation, so a damage of 0 means an unworn item.
     */
    private static ItemStack stack(String id, int count, int damage) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse("minecraft:" + id))
                .orElseThrow(), count);
        stack.setDamageValue(damage);
        return stack;
    }

    /**
     * Returns the live online player, so assertions see the same object the commands changed.
     */
    private static ServerPlayer player(ExampleHost host, String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    /**
     * Each given line must appear somewhere in out; their order is not checked.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing " + line + " in " + out);
        }
    }

    /**
     * assertInstanceOf fails the test unless the player's open menu is a ChestMenu, and it returns
     * the menu cast so its container slots can be read.
     */
    private static Container menu(ServerPlayer player) {
        return assertInstanceOf(ChestMenu.class, player.containerMenu).getContainer();
    }

    @Test
    void healAndFeedSelfAndOthersWithPermission() {
        ExampleHost host = new ExampleHost(world);
        // Both players drop by 10 health, so a refused heal can be seen: Bob stays at 10.0.
        host.run("join Alice 3", "join Bob 0", "hurt Alice 10", "hurt Bob 10");
        ServerPlayer alice = player(host, "Alice");
        ServerPlayer bob = player(host, "Bob");
        // A 200-tick poison lets the test check that /heal also removes active effects.
        alice.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(BuiltInRegistries.MOB_EFFECT
                .getOptional(ResourceLocation.tryParse("minecraft:poison")).orElseThrow()), 200, 0, false, true, true));
        alice.getFoodData().setFoodLevel(3);
        bob.getFoodData().setFoodLevel(3);

        // /heal restores maximum health and clears every effect; /feed sets the food level from 3
        // to 20.
        has(host.run("Alice: /heal", "Alice: /feed"), "[Alice] You have been healed.", "[Alice] You have been fed.");
        assertEquals(alice.getMaxHealth(), alice.getHealth());
        assertTrue(alice.getActiveEffects().isEmpty());
        assertEquals(20, alice.getFoodData().getFoodLevel());
        // Without the permission (level 2) the command doesn't exist for Bob.
        has(host.run("Bob: /heal"), "[Bob] Unknown command");
        assertEquals(10.0F, bob.getHealth());

        // Healing or feeding another player reports to both the sender and the target.
        has(host.run("Alice: /heal Bob", "Alice: /feed Bob"), "[Alice] Healed Bob.", "[Bob] You were healed by Alice.",
                "[Alice] Fed Bob.", "[Bob] You were fed by Alice.");
        assertEquals(bob.getMaxHealth(), bob.getHealth());
        assertEquals(20, bob.getFoodData().getFoodLevel());
    }

    @Test
    void hatWearsOneOfTheHeldItemsAndKeepsTheOldHat() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3");
        ServerPlayer alice = player(host, "Alice");
        // Hotbar slot 0 is the held slot here, as the main-hand count of 2 after /hat shows.
        alice.getInventory().setItem(0, stack("dirt", 3, 0));
        alice.setItemSlot(EquipmentSlot.HEAD, stack("iron_helmet", 1, 0));

        // Only one of the three dirt moves to the head, leaving 2 in hand, and the old iron helmet
        // goes into the inventory.
        has(host.run("Alice: /hat"), "[Alice] Enjoy your new hat!");
        assertEquals("1 minecraft:dirt", alice.getItemBySlot(EquipmentSlot.HEAD).toString());
        assertEquals(2, alice.getMainHandItem().getCount());
        assertEquals(1, alice.getInventory().countItem(stack("iron_helmet", 1, 0).getItem()));

        // With an empty hand, /hat refuses and the current hat stays on.
        alice.getInventory().setItem(0, ItemStack.EMPTY);
        has(host.run("Alice: /hat"), "[Alice] You are not holding anything.");
        assertEquals("1 minecraft:dirt", alice.getItemBySlot(EquipmentSlot.HEAD).toString());
    }

    @Test
    void repairHandArmorAndAll() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 2");
        ServerPlayer alice = player(host, "Alice");
        // Sword at damage 100 held in slot 0, pickaxe at 500 in slot 5 and not held, chestplate at
        // 50 worn.
        ItemStack sword = stack("iron_sword", 1, 100);
        ItemStack pickaxe = stack("diamond_pickaxe", 1, 500);
        ItemStack chestplate = stack("iron_chestplate", 1, 50);
        alice.getInventory().setItem(0, sword);
        alice.getInventory().setItem(5, pickaxe);
        alice.setItemSlot(EquipmentSlot.CHEST, chestplate);

        // The armor form fixes only worn pieces, so the held sword keeps its 100 damage.
        has(host.run("Alice: /repair armor"), "[Alice] Repaired 1 pieces of armour.");
        assertEquals(0, chestplate.getDamageValue());
        assertEquals(100, sword.getDamageValue());
        // The bare form fixes only the held item, so the pickaxe in slot 5 keeps its 500.
        has(host.run("Alice: /repair"), "[Alice] Repaired the item in your hand.");
        assertEquals(0, sword.getDamageValue());
        assertEquals(500, pickaxe.getDamageValue());
        // Reports 1 because the pickaxe is the only damaged item left.
        has(host.run("Alice: /repair all"), "[Alice] Repaired 1 items in your inventory.");
        assertEquals(0, pickaxe.getDamageValue());
        // With nothing damaged, at least one of the two forms must give this reply.
        has(host.run("Alice: /repair all", "Alice: /repair"), "[Alice] There is nothing to repair.");
    }

    @Test
    void suicideKillsTheSender() {
        ExampleHost host = new ExampleHost(world);
        // Moving away from spawn first means that ending at x 0.5 and z 0.5 shows Alice died and
        // respawned.
        host.run("join Alice 0", "move Alice 50 70 50");
        has(host.run("Alice: /suicide"), "[Alice] You took your own life.");
        ServerPlayer alice = player(host, "Alice");
        // The stand-in respawns the dead player at once at the world spawn.
        assertEquals(0.5, alice.getX());
        assertEquals(0.5, alice.getZ());
    }

    @Test
    void nearListsPlayersInRadiusNearestFirst() {
        ExampleHost host = new ExampleHost(world);
        // Distances from Alice at the origin: Carl 10, Bob 30, Dan 500.
        host.run("join Alice 0", "join Bob 0", "join Carl 0", "join Dan 0",
                "move Alice 0 64 0", "move Bob 30 64 0", "move Carl 10 64 0", "move Dan 500 64 0");
        // Dan is outside the 100-block radius, and the names are ordered by distance, Carl at 10
        // before Bob at 30.
        has(host.run("Alice: /near"), "[Alice] 2 players within 100 blocks: Carl, Bob");
        // Moving Carl 300 blocks out leaves one player, which gets the singular wording.
        has(host.run("move Carl 0 64 300", "Alice: /near"), "[Alice] One player within 100 blocks: Bob");
        has(host.run("move Bob 0 64 -300", "Alice: /near"), "[Alice] No players within 100 blocks.");
    }

    @Test
    void enderChestIsKeptAndCanBeOpenedForOthersOnlineAndOffline() {
        ExampleHost host = new ExampleHost(world);
        // Alice at level 4, Carl at 3, Bob at 0.
        host.run("join Alice 4", "join Carl 3", "join Bob 0");
        // Opening one's own chest sends no chat line; the opened menu is checked instead.
        assertTrue(host.run("Carl: /enderchest").isEmpty());
        Container carlChest = menu(player(host, "Carl"));
        // The chest has 54 slots, six rows of nine.
        assertEquals(54, carlChest.getContainerSize());
        // The diamonds are written through the open menu, so they are what Alice and the restarted
        // host must see.
        carlChest.setItem(0, stack("diamond", 5, 0));

        // /ec is accepted in place of /enderchest, and Alice opens the chest while Carl is still
        // online.
        has(host.run("Alice: /ec Carl"), "[Alice] Opened the ender chest of Carl.");
        assertEquals("5 minecraft:diamond", menu(player(host, "Alice")).getItem(0).toString());
        has(host.run("Bob: /enderchest"), "[Bob] Unknown command");
        // Zed never joined, so there is no chest to open.
        has(host.run("Alice: /enderchest Zed"), "[Alice] No ender chest found for Zed.");

        // Both players leave before the second host starts on the same directory, so Carl's chest
        // must come from the saved file.
        host.run("quit Carl", "quit Alice");
        ExampleHost restarted = new ExampleHost(world);
        has(restarted.run("join Alice 4", "Alice: /enderchest Carl"), "[Alice] Opened the ender chest of Carl.");
        assertEquals("5 minecraft:diamond", menu(player(restarted, "Alice")).getItem(0).toString());
    }

    @Test
    void unreadableEnderChestFileIsNotOverwritten() throws IOException {
        // The file name is the offline id that NameAndId.createOffline derives for Carl, plus
        // ".nbt".
        Path file = world.resolve("solvenor/enderchests/" + NameAndId.createOffline("Carl").id() + ".nbt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "not a chest");
        // Opening the chest must leave the unreadable file byte for byte as written rather than
        // replace it.
        new ExampleHost(world).run("join Carl 3", "Carl: /enderchest");
        assertEquals("not a chest", Files.readString(file));
    }

    @Test
    void invseeShowsAndEditsTheTargetsInventory() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0");
        ServerPlayer bob = player(host, "Bob");
        // Seven bread in Bob's slot 4, used to check how view slots map to his inventory.
        bob.getInventory().setItem(4, stack("bread", 7, 0));

        has(host.run("Alice: /invsee Bob"), "[Alice] Viewing the inventory of Bob.");
        Container view = menu(player(host, "Alice"));
        // View slot 4 shows inventory slot 4.
        assertEquals("7 minecraft:bread", view.getItem(4).toString());
        // View slot 39 writes to Bob's head slot.
        view.setItem(39, stack("diamond_helmet", 1, 0));
        assertEquals("1 minecraft:diamond_helmet", bob.getItemBySlot(EquipmentSlot.HEAD).toString());
        // Taking 3 of the 7 bread through the view leaves 4 in Bob's real inventory, so changes go
        // straight to him.
        view.removeItem(4, 3);
        assertEquals(4, bob.getInventory().getItem(4).getCount());
        // Setting view slot 42 lands in Bob's inventory slot 0.
        view.setItem(42, stack("stone", 2, 0));
        assertEquals("2 minecraft:stone", bob.getInventory().getItem(0).toString());
    }

    @Test
    void clearEmptiesInventoriesAndNotifies() {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 3", "join Bob 0", "join Carl 0");
        ServerPlayer alice = player(host, "Alice");
        ServerPlayer bob = player(host, "Bob");
        // Bob gets items in slot 3 and on his feet; Alice holds one stone so that her own clear
        // can be seen later.
        bob.getInventory().setItem(3, stack("stone", 64, 0));
        bob.setItemSlot(EquipmentSlot.FEET, stack("iron_boots", 1, 0));
        alice.getInventory().setItem(0, stack("stone", 1, 0));

        // Clearing another player notifies the sender, the target and every other online player,
        // here Carl.
        has(host.run("Alice: /clear Bob"), "[Alice] Cleared the inventory of Bob.",
                "[Bob] Your inventory was cleared by Alice.", "[Carl] Alice cleared the inventory of Bob.");
        assertTrue(bob.getInventory().isEmpty());
        // Clearing Bob must leave Alice's stone in place.
        assertFalse(alice.getInventory().isEmpty());
        // With no name, /clear empties the sender's own inventory; an unknown name gives the
        // not-found reply.
        has(host.run("Alice: /clear", "Alice: /clear Nobody"), "[Alice] Your inventory has been cleared.",
                "[Alice] No player was found");
        assertTrue(alice.getInventory().isEmpty());
    }
}
