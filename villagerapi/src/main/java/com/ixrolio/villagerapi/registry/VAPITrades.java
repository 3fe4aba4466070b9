/*
 * Holds only a deprecated, empty method; calling it has no effect.
 */
package com.ixrolio.villagerapi.registry;

public class VAPITrades {
    @Deprecated
    public static void fillTradeData() {}
}
