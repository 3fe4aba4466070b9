/*
 * Stand-in for Minecraft's pack location info: the pack id, title, source and known pack, written
 * for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.Optional;

public record class_9224(String id, class_2561 title, class_5352 source, Optional<class_9226> knownPackInfo) {
}
