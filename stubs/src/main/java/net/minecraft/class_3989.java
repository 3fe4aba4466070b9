/*
 * Stand-in for Minecraft's wandering trader, written for this project's build; not the game's code. Its offers
 * come from the wandering trader pools of class_3853.field_17724, each pool giving its amount.
 */
package net.minecraft;

import org.apache.commons.lang3.tuple.Pair;

public class class_3989 extends class_3988 {
    public class_3989(class_3218 level) {
        super(level);
    }

    @Override
    public class_2960 getTypeId() {
        return class_2960.method_60656("wandering_trader");
    }

    protected void updateTrades(class_3218 level) {
        for (Pair<class_3853.class_1652[], Integer> pool : class_3853.field_17724) {
            addOffersFromItemListings(level, method_8264(), pool.getLeft(), pool.getRight());
        }
    }
}
