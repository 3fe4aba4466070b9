/*
 * Stand-in for Minecraft's NBT string tag, written for this project's build; not the game's code.
 */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2519(String value) implements class_2520 {
    @Override
    public byte getId() {
        return STRING;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public class_2520 copy() {
        return this;
    }
}
