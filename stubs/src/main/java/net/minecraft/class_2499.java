/*
 * Stand-in for Minecraft's NBT list tag, written for this project's build; not the game's code. A
 * list of tags of one type; the element type written is that of the first element (end when empty).
 */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_2499 implements class_2520 {
    private final List<class_2520> elements = new ArrayList<>();

    public int size() {
        return elements.size();
    }

    public class_2520 get(int index) {
        return elements.get(index);
    }

    public boolean add(class_2520 tag) {
        if (!elements.isEmpty() && elements.get(0).getId() != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elements.get(0).getId());
        }
        return elements.add(tag);
    }

    /** The compound at an index, or empty when there is none there. */
    public Optional<class_2487> method_10602(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof class_2487 compound
                ? Optional.of(compound) : Optional.empty();
    }

    public byte elementType() {
        return elements.isEmpty() ? END : elements.get(0).getId();
    }

    @Override
    public byte getId() {
        return LIST;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(elements.size());
        for (class_2520 element : elements) {
            element.write(out);
        }
    }

    @Override
    public class_2499 copy() {
        class_2499 copy = new class_2499();
        elements.forEach(e -> copy.elements.add(e.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2499 list && list.elements.equals(elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
