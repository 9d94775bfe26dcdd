// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (not the real class): gzip-compressed CompoundTag streams.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Unlike Minecraft's NbtIo, this stub needs its own leading int marker and ignores the accounter,
 * so game-written files fail to read here.
 */
public final class NbtIo {
    private static final int MAGIC = 0x534E4254; // "SNBT": marks files written by this stand-in

    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(stream))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a tag written by this NbtIo");
            }
            return CompoundTag.read(in);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(stream))) {
            out.writeInt(MAGIC);
            tag.write(out);
        }
    }
}
