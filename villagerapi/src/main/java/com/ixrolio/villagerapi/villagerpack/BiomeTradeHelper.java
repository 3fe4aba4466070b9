/*
 * Declares an empty class with no fields or methods.
 */
package com.ixrolio.villagerapi.villagerpack;

public class BiomeTradeHelper {
}
