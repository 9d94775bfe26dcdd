/*
 * Tests kits through example hosts. Before all tests, a hand-written kits.json with a bread kit is
 * placed under config/solvenor, and it is deleted after all tests. One test builds a kit from
 * Alice's inventory and follows it through cooldowns and deletion across three hosts on the same
 * world folder, which shows that kits and cooldowns persist. The other test lists, gives and
 * deletes the hand-written kit.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /createkit, /kit, /kits and /delkit: kits made in game and kits written by hand into kits.json. */
class KitTest {
    private static final Path KITS_JSON = Path.of("config", "solvenor", "kits.json");

    @BeforeAll
    static void writeHandKit() throws IOException {
        Files.createDirectories(KITS_JSON.getParent());
        // A cooldown of 0 lets the bread kit be taken again at once, and its three bread land in
        // the first slot.
        Files.writeString(KITS_JSON, "{\"kits\":[{\"name\":\"bread\",\"cooldownSeconds\":0,"
                + "\"items\":[{\"id\":\"minecraft:bread\",\"count\":3}]}]}");
    }

    @AfterAll
    static void removeKitsJson() throws IOException {
        Files.deleteIfExists(KITS_JSON);
    }

    private static Inventory inventory(ExampleHost host, String name) {
        return host.server().getPlayerList().getPlayerByName(name).getInventory();
    }

    private static ItemStack stack(String id, int count) {
        // Looks up the item by id and fails the test when the id is unknown.
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id)).orElseThrow(), count);
    }

    /**
     * Matches part anywhere in a line, for messages whose full text varies, such as the remaining
     * seconds.
     */
    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    void createdKitIsListedGivenAndDeletedAcrossRestarts(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Alice 4");
        Inventory alice = inventory(host, "Alice");
        ItemStack sword = stack("minecraft:diamond_sword", 1);
        // Damage of 100 lets the test check that item damage survives saving and giving.
        sword.setDamageValue(100);
        alice.add(sword);
        alice.add(stack("minecraft:cooked_beef", 5));
        assertTrue(host.run("Alice: /createkit starter 1h").contains("[Alice] Kit starter saved with a cooldown of 1h."));
        // Emptying the inventory makes the kit items land in slot 0 (sword) and slot 1 (beef).
        alice.clearContent();
        assertTrue(has(host.run("Alice: /kits"), "starter"));
        assertTrue(host.run("Alice: /kit starter").contains("[Alice] You received kit starter."));
        assertEquals(100, alice.getItem(0).getDamageValue());
        assertEquals(5, alice.getItem(1).getCount());
        // A second use within the 1h cooldown is refused.
        assertTrue(has(host.run("Alice: /kit starter"), "seconds before using kit starter again."));

        // A new host on the same world still has the kit and Alice's cooldown, while Bob has no
        // cooldown yet.
        ExampleHost restarted = new ExampleHost(world);
        restarted.run("join Alice 4", "join Bob 4");
        assertTrue(has(restarted.run("Bob: /kits"), "starter"));
        assertTrue(has(restarted.run("Alice: /kit starter"), "seconds before using kit starter again."));
        assertTrue(restarted.run("Bob: /kit starter").contains("[Bob] You received kit starter."));
        assertEquals(100, inventory(restarted, "Bob").getItem(0).getDamageValue());
        assertTrue(restarted.run("Alice: /delkit starter").contains("[Alice] Kit starter deleted."));

        // A third host confirms that the deletion was saved.
        ExampleHost third = new ExampleHost(world);
        third.run("join Alice 4");
        assertTrue(!has(third.run("Alice: /kits"), "starter"));
        assertTrue(third.run("Alice: /kit starter").contains("[Alice] Kit starter does not exist."));
    }

    @Test
    void handWrittenKitIsListedGivenAndDeleted(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Carl 4");
        assertTrue(has(host.run("Carl: /kits"), "bread"));
        assertTrue(host.run("Carl: /kit bread").contains("[Carl] You received kit bread."));
        assertEquals(3, inventory(host, "Carl").getItem(0).getCount());
        assertTrue(host.run("Carl: /delkit bread").contains("[Carl] Kit bread deleted."));
        assertTrue(host.run("Carl: /kit bread").contains("[Carl] Kit bread does not exist."));
    }
}
