/*
 * Stand-in for Minecraft's NBT accounter, written for this project's build; not the game's code.
 * Counts the bytes and nesting depth read and fails when a limit is passed.
 */
package net.minecraft;

import java.io.IOException;

public final class class_2505 {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long used;
    private int depth;

    public class_2505(long quota) {
        this.quota = quota;
    }

    /** No byte limit, only the depth limit. */
    public static class_2505 method_53898() {
        return new class_2505(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) throws IOException {
        used += bytes;
        if (used > quota) {
            throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
        }
    }

    public void pushDepth() throws IOException {
        if (++depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
    }

    public void popDepth() {
        depth--;
    }
}
