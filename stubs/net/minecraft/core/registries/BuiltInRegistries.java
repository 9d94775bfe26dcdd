// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (not the real class): the item and mob
// effect registries, filled with common vanilla ids.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

/**
 * Only the ids listed here are registered, so any other vanilla item or effect id finds nothing,
 * unlike the game's registries, which hold every one.
 */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(items());
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(effects());

    private BuiltInRegistries() {
    }

    private static Map<ResourceLocation, Item> items() {
        Map<ResourceLocation, Item> items = new LinkedHashMap<>();
        String[] tiers = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};
        int[] toolDurability = {59, 131, 250, 32, 1561, 2031};
        for (int i = 0; i < tiers.length; i++) {
            for (String tool : new String[] {"sword", "pickaxe", "axe", "shovel", "hoe"}) {
                item(items, tiers[i] + "_" + tool, 1, toolDurability[i]);
            }
        }
        String[] armour = {"leather", "chainmail", "iron", "golden", "diamond", "netherite"};
        int[] multiplier = {5, 15, 15, 7, 33, 37};
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        int[] base = {11, 16, 15, 13};
        for (int i = 0; i < armour.length; i++) {
            for (int p = 0; p < pieces.length; p++) {
                item(items, armour[i] + "_" + pieces[p], 1, base[p] * multiplier[i]);
            }
        }
        item(items, "turtle_helmet", 1, 275);
        item(items, "elytra", 1, 432);
        item(items, "bow", 1, 384);
        item(items, "crossbow", 1, 465);
        item(items, "trident", 1, 250);
        item(items, "mace", 1, 500);
        item(items, "shield", 1, 336);
        item(items, "fishing_rod", 1, 64);
        item(items, "flint_and_steel", 1, 64);
        item(items, "shears", 1, 238);
        plain(items, 1, "water_bucket", "lava_bucket", "milk_bucket", "saddle", "totem_of_undying", "cake",
                "minecart", "white_bed");
        plain(items, 16, "bucket", "ender_pearl", "snowball", "egg", "oak_sign");
        plain(items, 64, "stone", "cobblestone", "dirt", "grass_block", "sand", "gravel", "oak_log", "oak_planks",
                "spruce_log", "birch_log", "glass", "torch", "chest", "crafting_table", "furnace", "obsidian", "tnt",
                "bookshelf", "ladder", "white_wool", "stone_bricks", "netherrack", "end_stone", "diamond",
                "iron_ingot", "gold_ingot", "copper_ingot", "netherite_ingot", "emerald", "coal", "charcoal",
                "redstone", "lapis_lazuli", "quartz", "stick", "string", "arrow", "feather", "leather", "bone",
                "gunpowder", "flint", "paper", "book", "compass", "clock", "map", "name_tag", "lead",
                "experience_bottle", "ender_eye", "blaze_rod", "slime_ball", "bread", "apple", "golden_apple",
                "enchanted_golden_apple", "cooked_beef", "cooked_porkchop", "cooked_chicken", "cooked_mutton",
                "cooked_cod", "cooked_salmon", "carrot", "golden_carrot", "potato", "baked_potato", "melon_slice",
                "cookie", "pumpkin_pie", "wheat", "wheat_seeds", "sugar_cane");
        return items;
    }

    private static void item(Map<ResourceLocation, Item> items, String path, int maxStackSize, int maxDamage) {
        items.put(ResourceLocation.tryParse("minecraft:" + path), new Item(maxStackSize, maxDamage));
    }

    private static void plain(Map<ResourceLocation, Item> items, int maxStackSize, String... paths) {
        for (String path : paths) {
            item(items, path, maxStackSize, 0);
        }
    }

    private static Map<ResourceLocation, MobEffect> effects() {
        Map<ResourceLocation, MobEffect> effects = new LinkedHashMap<>();
        for (String path : new String[] {"speed", "slowness", "haste", "mining_fatigue", "strength",
                "instant_health", "instant_damage", "jump_boost", "nausea", "regeneration", "resistance",
                "fire_resistance", "water_breathing", "invisibility", "blindness", "night_vision", "hunger",
                "weakness", "poison", "wither", "health_boost", "absorption", "saturation", "glowing", "levitation",
                "luck", "unluck", "slow_falling", "conduit_power", "dolphins_grace", "bad_omen",
                "hero_of_the_village", "darkness", "trial_omen", "raid_omen", "wind_charged", "weaving", "oozing",
                "infested"}) {
            effects.put(ResourceLocation.tryParse("minecraft:" + path), new MobEffect());
        }
        return effects;
    }
}
