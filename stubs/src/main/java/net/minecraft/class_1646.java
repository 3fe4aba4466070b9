/*
 * Stand-in for Minecraft's villager, written for this project's build; not the game's code. Its offers come from
 * the villager trade table (class_3853) for its profession and level, two per level.
 */
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

public class class_1646 extends class_3988 {
    private class_3850 villagerData;
    private boolean villagerDataFinalized;

    public class_1646(class_3218 level) {
        super(level);
        this.villagerData = new class_3850(class_7923.field_41194.method_46747(class_3854.PLAINS),
                class_7923.field_41195.method_46747(class_3852.NONE), 1);
    }

    @Override
    public class_2960 getTypeId() {
        return class_2960.method_60656("villager");
    }

    /** getVillagerData() */
    public class_3850 method_7231() {
        return villagerData;
    }

    /** setVillagerData(data) */
    public void method_7195(class_3850 data) {
        this.villagerData = data;
    }

    public void setVillagerDataFinalized(boolean finalized) {
        this.villagerDataFinalized = finalized;
    }

    public boolean isVillagerDataFinalized() {
        return villagerDataFinalized;
    }

    /**
     * Gives a new villager the villager type of the biome it stands in, unless its data is already
     * final; a villager spawned by a structure keeps the data its structure gave it.
     */
    public class_1315 finalizeSpawn(class_5425 level, class_1266 difficulty, class_3730 spawnReason, class_1315 groupData) {
        if (!villagerDataFinalized && spawnReason != class_3730.STRUCTURE) {
            method_7195(villagerData.withType(level.method_30349(), class_3854.byBiome(level.method_23753(method_24515()))));
            villagerDataFinalized = true;
        }
        return groupData;
    }

    /** Moves the villager one level up and adds the new level's offers. */
    public void increaseMerchantCareer() {
        method_8264();
        method_7195(villagerData.withLevel(villagerData.comp_3522() + 1));
        updateTrades(method_73183());
    }

    /** Adds two offers from the trade table for the current profession and level. */
    protected void updateTrades(class_3218 level) {
        class_5321<class_3852> profession = villagerData.comp_3521().method_40230().orElse(null);
        if (profession == null) {
            return;
        }
        Int2ObjectMap<class_3853.class_1652[]> table = level.method_45162().method_45403(class_7701.field_45142)
                ? class_3853.field_45128.get(profession) : null;
        if (table == null) {
            table = class_3853.field_17067.get(profession);
        }
        class_3853.class_1652[] listings = table == null ? null : table.get(villagerData.comp_3522());
        if (listings != null) {
            addOffersFromItemListings(level, method_8264(), listings, 2);
        }
    }
}
