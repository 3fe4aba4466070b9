/*
 * Stand-in for Minecraft's merchant offer, written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.Optional;

public final class class_1914 {
    private final class_9306 costA;
    private final Optional<class_9306> costB;
    private final class_1799 result;
    /**
     * The offer only stores maxUses. Unlike Minecraft's offer, it keeps no count of uses or
     * demand, so nothing here marks it as used up.
     */
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public class_1914(class_9306 costA, Optional<class_9306> costB, class_1799 result, int maxUses, int xp, float priceMultiplier) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public class_1914(class_9306 costA, class_1799 result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    /** getResult() */
    public class_1799 method_8250() {
        return result;
    }

    /** getItemCostA() */
    public class_9306 method_57556() {
        return costA;
    }

    /** getItemCostB() */
    public Optional<class_9306> method_57557() {
        return costB;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getXp() {
        return xp;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    @Override
    public String toString() {
        return costA + costB.map(b -> " + " + b).orElse("") + " -> " + result + " (max uses " + maxUses + ", xp " + xp
                + ", price multiplier " + priceMultiplier + ")";
    }
}
