/*
 * Stand-in for Minecraft's holder set; only the named form (the holders of a tag) is used here.
 * Written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    int method_40247();

    final class class_6888<T> implements class_6885<T> {
        private final class_6862<T> key;
        private final List<class_6880<T>> contents;

        class_6888(class_6862<T> key, List<class_6880<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public class_6862<T> method_40251() {
            return key;
        }

        @Override
        public int method_40247() {
            return contents.size();
        }

        @Override
        public Iterator<class_6880<T>> iterator() {
            return contents.iterator();
        }
    }
}
