// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (not the real class): named strings, numbers, booleans and
// nested compounds, with a binary form NbtIo writes and reads back.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag {
    /**
     * These type ids are the stub's own: real NBT numbers int 3, long 4, string 8 and compound 10,
     * has no boolean type and stores booleans as a byte, so the two binary forms cannot read each
     * other.
     */
    private static final byte END = 0;
    private static final byte STRING = 1;
    private static final byte INT = 2;
    private static final byte LONG = 3;
    private static final byte BOOLEAN = 4;
    private static final byte COMPOUND = 5;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, CompoundTag value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String value ? Optional.of(value) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) {
        return values.get(key) instanceof Number value ? Optional.of(value.intValue()) : Optional.empty();
    }

    public Optional<Long> getLong(String key) {
        return values.get(key) instanceof Number value ? Optional.of(value.longValue()) : Optional.empty();
    }

    /**
     * The game's getBooleanOr reads any numeric tag, true when non-zero; this one needs a stored
     * boolean.
     */
    public boolean getBooleanOr(String key, boolean fallback) {
        return values.get(key) instanceof Boolean value ? value : fallback;
    }

    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag value ? Optional.of(value) : Optional.empty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }

    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            byte type = switch (value) {
                case String s -> STRING;
                case Integer i -> INT;
                case Long l -> LONG;
                case Boolean b -> BOOLEAN;
                default -> COMPOUND;
            };
            out.writeByte(type);
            out.writeUTF(entry.getKey());
            switch (value) {
                case String s -> out.writeUTF(s);
                case Integer i -> out.writeInt(i);
                case Long l -> out.writeLong(l);
                case Boolean b -> out.writeBoolean(b);
                default -> ((CompoundTag) value).write(out);
            }
        }
        out.writeByte(END);
    }

    static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            Object value = switch (type) {
                case STRING -> in.readUTF();
                case INT -> in.readInt();
                case LONG -> in.readLong();
                case BOOLEAN -> in.readBoolean();
                case COMPOUND -> read(in);
                default -> throw new IOException("Unknown tag type " + type);
            };
            tag.values.put(key, value);
        }
        return tag;
    }
}
