/*
 * Stand-in for Minecraft's text component; only plain literal text is used here. Written for this
 * project's build; not the game's code.
 */
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_2561 method_43470(String text) {
        return new Literal(text);
    }

    record Literal(String text) implements class_2561 {
        @Override
        public String getString() {
            return text;
        }
    }
}
