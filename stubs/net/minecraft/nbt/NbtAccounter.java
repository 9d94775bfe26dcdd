// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter (not the real class): a read-size limit; only "unlimited".
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
