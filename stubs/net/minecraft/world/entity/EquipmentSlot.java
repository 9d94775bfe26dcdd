// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot (not the real class): the equipment slots in use.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    HEAD, CHEST, LEGS, FEET, OFFHAND
}
