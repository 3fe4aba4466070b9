/*
 * Stand-in for Minecraft's NBT tag, written for this project's build; not the game's code. Every
 * tag has its type id in the binary NBT format and writes its own payload. Numbers and arrays are
 * held by the nested Value; strings, lists and compounds have their own classes.
 */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, BYTE_ARRAY = 7,
            STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    byte getId();

    /** Writes the payload, without type id or name. */
    void write(DataOutput out) throws IOException;

    class_2520 copy();

    /** A number or array tag: byte, short, int, long, float, double, byte[], int[] or long[]. */
    record Value(byte id, Object value) implements class_2520 {
        @Override
        public byte getId() {
            return id;
        }

        @Override
        public void write(DataOutput out) throws IOException {
            switch (id) {
                case BYTE -> out.writeByte((Byte) value);
                case SHORT -> out.writeShort((Short) value);
                case INT -> out.writeInt((Integer) value);
                case LONG -> out.writeLong((Long) value);
                case FLOAT -> out.writeFloat((Float) value);
                case DOUBLE -> out.writeDouble((Double) value);
                case BYTE_ARRAY -> {
                    byte[] a = (byte[]) value;
                    out.writeInt(a.length);
                    out.write(a);
                }
                case INT_ARRAY -> {
                    int[] a = (int[]) value;
                    out.writeInt(a.length);
                    for (int v : a) out.writeInt(v);
                }
                case LONG_ARRAY -> {
                    long[] a = (long[]) value;
                    out.writeInt(a.length);
                    for (long v : a) out.writeLong(v);
                }
                default -> throw new IOException("Not a value tag type: " + id);
            }
        }

        @Override
        public class_2520 copy() {
            return switch (id) {
                case BYTE_ARRAY -> new Value(id, ((byte[]) value).clone());
                case INT_ARRAY -> new Value(id, ((int[]) value).clone());
                case LONG_ARRAY -> new Value(id, ((long[]) value).clone());
                default -> this;
            };
        }
    }
}
