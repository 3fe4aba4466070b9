/*
 * Stand-in for Minecraft's NBT reader and writer, written for this project's build; not the
 * game's code. Reads and writes gzipped binary NBT: a root compound tag with an (empty) name.
 */
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static class_2487 method_10629(InputStream in, class_2505 accounter) throws IOException {
        // The given stream is left open after reading here, while Minecraft's reader closes it
        // once the tag is read.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        byte type = data.readByte();
        if (type != class_2520.COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, got type " + type);
        }
        data.readUTF();
        return (class_2487) readPayload(data, type, accounter);
    }

    public static void method_10634(class_2487 tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            data.writeByte(class_2520.COMPOUND);
            data.writeUTF("");
            tag.write(data);
        }
    }

    private static class_2520 readPayload(DataInput in, byte type, class_2505 accounter) throws IOException {
        accounter.pushDepth();
        try {
            return switch (type) {
                case class_2520.BYTE -> value(accounter, 1, type, in.readByte());
                case class_2520.SHORT -> value(accounter, 2, type, in.readShort());
                case class_2520.INT -> value(accounter, 4, type, in.readInt());
                case class_2520.LONG -> value(accounter, 8, type, in.readLong());
                case class_2520.FLOAT -> value(accounter, 4, type, in.readFloat());
                case class_2520.DOUBLE -> value(accounter, 8, type, in.readDouble());
                case class_2520.BYTE_ARRAY -> {
                    byte[] a = new byte[length(in, accounter, 1)];
                    in.readFully(a);
                    yield new class_2520.Value(type, a);
                }
                case class_2520.INT_ARRAY -> {
                    int[] a = new int[length(in, accounter, 4)];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    yield new class_2520.Value(type, a);
                }
                case class_2520.LONG_ARRAY -> {
                    long[] a = new long[length(in, accounter, 8)];
                    for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                    yield new class_2520.Value(type, a);
                }
                case class_2520.STRING -> {
                    String s = in.readUTF();
                    accounter.accountBytes(36 + 2L * s.length());
                    yield new class_2519(s);
                }
                case class_2520.LIST -> {
                    byte elementType = in.readByte();
                    int size = length(in, accounter, 4);
                    if (elementType == class_2520.END && size > 0) {
                        throw new IOException("Missing type on ListTag");
                    }
                    class_2499 list = new class_2499();
                    for (int i = 0; i < size; i++) list.add(readPayload(in, elementType, accounter));
                    yield list;
                }
                case class_2520.COMPOUND -> {
                    class_2487 compound = new class_2487();
                    byte child;
                    while ((child = in.readByte()) != class_2520.END) {
                        String key = in.readUTF();
                        accounter.accountBytes(28 + 2L * key.length());
                        compound.put(key, readPayload(in, child, accounter));
                    }
                    yield compound;
                }
                default -> throw new IOException("Invalid tag id: " + type);
            };
        } finally {
            accounter.popDepth();
        }
    }

    private static class_2520 value(class_2505 accounter, int bytes, byte type, Object value) throws IOException {
        accounter.accountBytes(8 + bytes);
        return new class_2520.Value(type, value);
    }

    private static int length(DataInput in, class_2505 accounter, int elementBytes) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative length in NBT: " + length);
        }
        accounter.accountBytes(24 + (long) elementBytes * length);
        return length;
    }
}
