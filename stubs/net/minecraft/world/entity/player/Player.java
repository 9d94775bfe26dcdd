// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (not the real class): profile, inventory, food.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.id());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu();
        this.containerMenu = inventoryMenu;
    }

    public EntityType<?> getType() {
        return EntityType.PLAYER;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Abilities getAbilities() {
        return abilities;
    }

    // The client would be told about the new abilities; there is no client here, the server-side state is final.
    public void onUpdateAbilities() {
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(inventory.getSelectedSlot(), stack);
    }

    private static int slotIndex(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> Inventory.MAIN_SIZE;
            case LEGS -> Inventory.MAIN_SIZE + 1;
            case CHEST -> Inventory.MAIN_SIZE + 2;
            case HEAD -> Inventory.MAIN_SIZE + 3;
            case OFFHAND -> Inventory.MAIN_SIZE + 4;
        };
    }

    /** The stack in the slot itself (not a copy). */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(slotIndex(slot));
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slotIndex(slot), stack);
    }

    // Equipping only plays sounds and refreshes attributes in the game; neither exists here.
    public void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
    }

    // There are no item entities here: a dropped stack simply leaves the player.
    public void drop(ItemStack stack, boolean throwRandomly) {
    }
}
