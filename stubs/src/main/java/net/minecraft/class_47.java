/*
 * Stand-in for Minecraft's loot context, written for this project's build; not the game's code. It gives the level,
 * a random source and the parameters.
 */
package net.minecraft;

import java.util.Optional;

public final class class_47 {
    private final class_8567 params;
    private final class_5819 random;

    private class_47(class_8567 params, class_5819 random) {
        this.params = params;
        this.random = random;
    }

    public class_3218 getLevel() {
        return params.getLevel();
    }

    public class_5819 getRandom() {
        return random;
    }

    public <T> T getOptionalParameter(class_169<T> param) {
        return params.getOptionalParameter(param);
    }

    /** Builder. */
    public static final class class_48 {
        private final class_8567 params;

        public class_48(class_8567 params) {
            this.params = params;
        }

        /** create(randomSequence): without a sequence the context draws from the level's random. */
        public class_47 method_309(Optional<class_2960> randomSequence) {
            class_5819 random = randomSequence
                    .map(id -> new class_5819(params.getLevel().getSeed() ^ id.hashCode()))
                    .orElseGet(() -> params.getLevel().getRandom());
            return new class_47(params, random);
        }
    }
}
