/*
 * Stand-in for Minecraft's point of interest type, written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.Set;

public record class_4158(Set<class_2680> matchingStates, int maxTickets, int validRange) {
    public class_4158 {
        matchingStates = Set.copyOf(matchingStates);
    }

    public boolean is(class_2680 state) {
        return matchingStates.contains(state);
    }
}
