/*
 * Converts gzip template bytes to and from a tag, and collects or renames the 'pool' string found
 * in the 'nbt' compound of each entry in 'blocks'.
 */
package com.ixrolio.villagerapi.villagerpack.village;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

/**
 * Gzipped structure templates: reading, writing and their jigsaw pools.
 */
final class VillageNbt {

    private VillageNbt() {
    }

    static class_2487 read(byte[] gzip) throws IOException {
        return class_2507.method_10629(new ByteArrayInputStream(gzip), class_2505.method_53898());
    }

    static byte[] write(class_2487 tag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes into an in-memory stream, so the returned bytes are the complete written output.
        class_2507.method_10634(tag, out);
        return out.toByteArray();
    }

    /**
     * The jigsaw pools of a template in order of appearance, without duplicates.
     */
    static Set<String> jigsawPools(class_2487 tag) {
        // The identity rewriter returns every pool unchanged, so the equality check never triggers
        // a write and the tag is left as it was.
        return rewriteJigsawPools(tag, UnaryOperator.identity());
    }

    /**
     * Rewrites the 'nbt.pool' of all jigsaw blocks in place and returns the
     * ORIGINAL pools (without duplicates, order of appearance).
     */
    static Set<String> rewriteJigsawPools(class_2487 tag, UnaryOperator<String> rewriter) {
        // Insertion order keeps the pools in order of first appearance, and repeated pools are
        // stored once.
        Set<String> pools = new LinkedHashSet<>();
        class_2499 blocks = tag.method_68569("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            Optional<class_2487> block = blocks.method_10602(i);
            // Entries that lack the 'nbt' compound or its 'pool' string are skipped silently.
            if (block.isEmpty())
                continue;
            Optional<class_2487> nbt = block.get().method_10562("nbt");
            if (nbt.isEmpty())
                continue;
            Optional<String> pool = nbt.get().method_10558("pool");
            if (pool.isEmpty())
                continue;
            // The set receives the value read before any rewrite, so callers get the original
            // names.
            pools.add(pool.get());
            String replacement = rewriter.apply(pool.get());
            // Writes only when the name changed, leaving untouched entries as they were.
            if (!replacement.equals(pool.get()))
                nbt.get().method_10582("pool", replacement);
        }
        return pools;
    }
}
