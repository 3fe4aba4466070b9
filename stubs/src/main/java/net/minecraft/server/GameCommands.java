/*
 * Console commands of the stand-in server that act on the game as a player would see it, written
 * for this project's build; not the game's code. Entities are made in one server level over the
 * server's registries:
 *   summon villager <profession> [level] [biome] [structure]  a villager of that profession that
 *       has levelled up to the level, standing in the biome, spawned by a structure or naturally;
 *       prints its villager type and offers
 *   summon wandering_trader [biome]                           prints the trader's offers
 *   place <structure> <x> <z>                                 places a structure (for explorer maps)
 *   tradetable <profession> <level>                           the trade table's listings of that level
 *   structureset <id>                                         the structures of a structure set
 *   pool <id>                                                 the elements of a template pool
 */
package net.minecraft.server;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_1266;
import net.minecraft.class_1646;
import net.minecraft.class_1914;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_3852;
import net.minecraft.class_3853;
import net.minecraft.class_3988;
import net.minecraft.class_3989;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7059;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GameCommands {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private final Supplier<MinecraftServer> server;
    private class_3218 level;

    private GameCommands(Supplier<MinecraftServer> server) {
        this.server = server;
    }

    static void register(Map<String, Main.Command> commands, Supplier<MinecraftServer> server) {
        GameCommands game = new GameCommands(server);
        // Unlike the game's /summon, which takes an entity type, a position and NBT, this summon
        // builds a villager or wandering trader from profession, level and biome names and only
        // prints its offers.
        commands.put("summon", game::summon);
        commands.put("place", game::place);
        commands.put("tradetable", game::tradeTable);
        commands.put("structureset", game::structureSet);
        commands.put("pool", game::pool);
    }

    private class_3218 level() {
        if (level == null) {
            level = new class_3218(server.get().method_30611(), biome("plains"), 0L);
        }
        return level;
    }

    private class_6880<class_1959> biome(String name) {
        class_2378<class_1959> biomes = server.get().method_30611().method_30530(class_7924.field_41236);
        return biomes.method_46746(class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(name)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown biome " + name));
    }

    private static class_6880<class_3852> profession(String name) {
        return class_7923.field_41195.method_10223(class_2960.method_60654(name))
                .orElseThrow(() -> new IllegalArgumentException("Unknown profession " + name));
    }

    private void summon(List<String> args) {
        if (args.isEmpty()) {
            throw new IllegalArgumentException("summon villager|wandering_trader ...");
        }
        class_3218 level = level();
        int biomeIndex = args.get(0).equals("villager") ? 3 : 1;
        level.setDefaultBiome(biome(args.size() > biomeIndex ? args.get(biomeIndex) : "plains"));
        if (args.get(0).equals("wandering_trader")) {
            class_3989 trader = new class_3989(level);
            printOffers("Wandering trader", trader);
            return;
        }
        if (!args.get(0).equals("villager") || args.size() < 2) {
            throw new IllegalArgumentException("summon villager <profession> [level] [biome] [structure]");
        }
        int targetLevel = args.size() > 2 ? Integer.parseInt(args.get(2)) : 1;
        boolean structure = args.size() > 4 && args.get(4).equals("structure");
        class_1646 villager = new class_1646(level);
        villager.finalizeSpawn(level, new class_1266(1.0F), structure ? class_3730.STRUCTURE : class_3730.NATURAL, null);
        villager.method_7195(villager.method_7231().withProfession(profession(args.get(1))));
        villager.method_8264();
        while (villager.method_7231().comp_3522() < targetLevel) {
            villager.increaseMerchantCareer();
        }
        printOffers("Villager " + class_7923.field_41195.method_10221(villager.method_7231().comp_3521().comp_349())
                + " level " + villager.method_7231().comp_3522() + " of type "
                + class_7923.field_41194.method_10221(villager.method_7231().comp_3520().comp_349()), villager);
    }

    private static void printOffers(String who, class_3988 merchant) {
        List<class_1914> offers = merchant.method_8264();
        LOGGER.info("{} has {} offer(s)", who, offers.size());
        for (class_1914 offer : offers) {
            LOGGER.info("  {}", offer);
        }
    }

    private void place(List<String> args) {
        class_2378<class_3195> structures = server.get().method_30611().method_30530(class_7924.field_41246);
        class_6880<class_3195> structure = structures.method_46746(class_5321.method_29179(class_7924.field_41246,
                class_2960.method_60654(args.get(0)))).orElseThrow(() -> new IllegalArgumentException("Unknown structure " + args.get(0)));
        // The height here is always 64, whereas the game's /place structure takes a full position.
        level().placeStructure(structure, new class_2338(Integer.parseInt(args.get(1)), 64, Integer.parseInt(args.get(2))));
        LOGGER.info("Placed {} at {} {}", args.get(0), args.get(1), args.get(2));
    }

    private void tradeTable(List<String> args) {
        class_5321<class_3852> profession = class_5321.method_29179(class_7924.field_41234, class_2960.method_60654(args.get(0)));
        int tradeLevel = Integer.parseInt(args.get(1));
        var levels = class_3853.field_17067.get(profession);
        class_3853.class_1652[] listings = levels == null ? null : levels.get(tradeLevel);
        LOGGER.info("Trade table of {} level {}: {} listing(s)", args.get(0), tradeLevel, listings == null ? 0 : listings.length);
        if (listings == null) {
            return;
        }
        class_1646 viewer = new class_1646(level());
        for (class_3853.class_1652 listing : listings) {
            class_1914 shown = listing.method_7246(null, viewer, viewer.method_59922());
            LOGGER.info("  {}: {}", listing.getClass().getSimpleName(), shown != null ? shown : "(no offer without a level)");
        }
    }

    private void structureSet(List<String> args) {
        class_7059 set = server.get().method_30611().method_30530(class_7924.field_41248).method_63535(class_2960.method_60654(args.get(0)));
        if (set == null) {
            LOGGER.info("No structure set {}", args.get(0));
            return;
        }
        LOGGER.info("Structure set {}: {} structure(s)", args.get(0), set.comp_510().size());
        for (class_7059.class_7060 entry : set.comp_510()) {
            LOGGER.info("  {} weight {}", entry.comp_512().method_40230().map(class_5321::method_29177).orElse(null), entry.weight());
        }
    }

    private void pool(List<String> args) {
        class_3785 pool = server.get().method_30611().method_30530(class_7924.field_41249).method_63535(class_2960.method_60654(args.get(0)));
        if (pool == null) {
            LOGGER.info("No template pool {}", args.get(0));
            return;
        }
        LOGGER.info("Template pool {}: {} element(s), {} weighted entries", args.get(0), pool.getRawTemplates().size(), pool.size());
        for (Pair<class_3784, Integer> element : pool.getRawTemplates()) {
            LOGGER.info("  {} weight {}", element.getFirst(), element.getSecond());
        }
    }
}
