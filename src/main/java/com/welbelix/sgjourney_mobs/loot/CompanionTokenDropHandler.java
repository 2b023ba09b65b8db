/*
 * Adds a companion token to the drops of hostile mobs from this mod when a server player kills
 * them. onLivingDrops filters the kill through isEligibleHostile, scales the victim's tier chance
 * by the killer's Looting level and, if the roll succeeds, asks selectToken for an item.
 * selectToken first draws a rarity by fixed weights and then a token within that rarity. It draws
 * from pools that getTokenPools builds once from the mod's item register and keeps in a static
 * field for all later kills. The mob's own RandomSource drives every roll.
 */
package com.welbelix.sgjourney_mobs.loot;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.companion.CompanionRarity;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyRaidAggressionHandler;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class CompanionTokenDropHandler {

    /**
     * Base chance per kill for each DropTier, before Looting is applied; 0.005 is one kill in 200.
     */
    private static final double NORMAL_CHANCE = 0.005;
    private static final double ELITE_CHANCE = 0.015;
    private static final double MINI_BOSS_CHANCE = 0.05;
    private static final double BOSS_CHANCE = 0.15;
    /**
     * Each Looting level adds a quarter of the base chance, so an elite at Looting III gets 0.015
     * × 1.75 = 0.02625.
     */
    private static final double LOOTING_BONUS_PER_LEVEL = 0.25;

    /**
     * Null until the first successful drop roll, then the cached rarity-to-tokens map reused by
     * every later selection.
     */
    private static Map<CompanionRarity, List<Item>> tokenPools;

    private CompanionTokenDropHandler() {
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Client copies of the event are ignored, so the drop is decided once, on the server.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) {
            return;
        }
        if (!isEligibleHostile(mob)) {
            return;
        }
        // getEntity is the entity responsible for the damage, so an arrow kill counts for the
        // player who shot it. Kills with no player behind them never drop a token.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }

        int lootingLevel = getLootingLevel(player);
        double baseChance = getDropTier(mob).baseChance();
        double dropChance = baseChance * (1.0 + lootingLevel * LOOTING_BONUS_PER_LEVEL);
        // The cap keeps the chance at most 1. nextDouble falls in [0, 1), so a chance of 0.02625
        // succeeds only on rolls below it.
        if (mob.getRandom().nextDouble() >= Math.min(1.0, dropChance)) {
            return;
        }

        Item token = selectToken(mob.getRandom());
        // Null when no registered token is left in any pool after filtering.
        if (token == null) {
            return;
        }

        // Spawned at the mob's position and added to the event's list, so it drops together with
        // the normal loot.
        event.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getY(), mob.getZ(), new ItemStack(token)));
    }

    /**
     * Only this mod's entity types qualify, and of those neither DARREL nor a mob with a companion
     * owner. What remains must be in the MONSTER category or be marked as a galaxy raid mob.
     */
    private static boolean isEligibleHostile(Mob mob) {
        EntityType<?> type = mob.getType();
        if (!"sgjourney_mobs".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())) {
            return false;
        }
        if (type == ModEntities.DARREL.get()) {
            return false;
        }
        if (CompanionMobData.getOwnerId(mob) != null) {
            return false;
        }
        return type.getCategory() == MobCategory.MONSTER
                || GalaxyRaidAggressionHandler.isGalaxyRaidMob(mob);
    }

    /**
     * Checked from the highest tier down; any eligible type not listed falls back to NORMAL.
     */
    private static DropTier getDropTier(Mob mob) {
        EntityType<?> type = mob.getType();
        if (type == ModEntities.SYSTEM_LORD.get()
                || type == ModEntities.SYSTEM_LORD_RA.get()
                || type == ModEntities.ADRIA.get()
                || type == ModEntities.REPLICATOR_CARTER.get()) {
            return DropTier.BOSS;
        }
        if (type == ModEntities.WRAITH_QUEEN.get()
                || type == ModEntities.ORI_PRIOR.get()
                || type == ModEntities.ORI_DOCI.get()) {
            return DropTier.MINI_BOSS;
        }
        if (type == ModEntities.FIRST_PRIME.get()
                || type == ModEntities.ELITE_SERPENT_GUARD.get()
                || type == ModEntities.KULL_WARRIOR.get()
                || type == ModEntities.ORI_LIEUTENANT.get()
                || type == ModEntities.ORI_COMMANDER.get()
                || type == ModEntities.TOMIN.get()) {
            return DropTier.ELITE;
        }
        return DropTier.NORMAL;
    }

    /**
     * Reads the level from the item held in the main hand at the moment of the kill, looking the
     * enchantment up through the player's registry access; an unenchanted item gives 0.
     */
    private static int getLootingLevel(ServerPlayer player) {
        Registry<Enchantment> enchantments = player.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> looting = enchantments.getHolderOrThrow(Enchantments.LOOTING);
        return player.getMainHandItem().getEnchantmentLevel(looting);
    }

    // Weighted pick of a rarity among non-empty pools, then a uniform pick within that pool
    private static Item selectToken(RandomSource random) {
        Map<CompanionRarity, List<Item>> pools = getTokenPools();
        // Pools that are missing or empty add no weight, so their rarity can never be rolled. With
        // all five filled, the total is 50+27+15+7+1 = 100.
        int totalWeight = 0;
        for (CompanionRarity rarity : CompanionRarity.values()) {
            List<Item> pool = pools.get(rarity);
            if (pool == null || pool.isEmpty()) {
                continue;
            }
            totalWeight += rarityWeight(rarity);
        }
        if (totalWeight <= 0) {
            return null;
        }

        // The roll walks the same non-empty rarities in the same enum order, subtracting each
        // weight until it lands inside one. With a total of 100, MYTHIC holds exactly one of the
        // hundred values.
        int roll = random.nextInt(totalWeight);
        for (CompanionRarity rarity : CompanionRarity.values()) {
            List<Item> pool = pools.get(rarity);
            if (pool == null || pool.isEmpty()) {
                continue;
            }
            int weight = rarityWeight(rarity);
            if (roll < weight) {
                return pool.get(random.nextInt(pool.size()));
            }
            roll -= weight;
        }
        return null;
    }

    /**
     * The first call groups every CompanionTokenItem in the mod's item register by its rarity;
     * after that, the map stays fixed.
     */
    private static Map<CompanionRarity, List<Item>> getTokenPools() {
        if (tokenPools != null) {
            return tokenPools;
        }

        Map<CompanionRarity, List<Item>> pools = new EnumMap<>(CompanionRarity.class);
        for (DeferredHolder<Item, ? extends Item> holder : ModItems.ITEMS.getEntries()) {
            Item item = holder.get();
            // The four tokens listed in isFtbQuestExclusive are left out of every pool, so they
            // never drop from here.
            if (!(item instanceof CompanionTokenItem token) || isFtbQuestExclusive(item)) {
                continue;
            }
            pools.computeIfAbsent(token.getCompanionRarity(), ignored -> new ArrayList<>()).add(item);
        }
        tokenPools = pools;
        return tokenPools;
    }

    private static boolean isFtbQuestExclusive(Item item) {
        return item == ModItems.SAMANTHA_CARTER_TOKEN.get()
                || item == ModItems.JACK_ONEILL_TOKEN.get()
                || item == ModItems.DANIEL_JACKSON_TOKEN.get()
                || item == ModItems.TEALC_TOKEN.get();
    }

    private static int rarityWeight(CompanionRarity rarity) {
        return switch (rarity) {
            case COMMON -> 50;
            case UNCOMMON -> 27;
            case RARE -> 15;
            case LEGENDARY -> 7;
            case MYTHIC -> 1;
        };
    }

    /**
     * Ties each tier to its base chance constant; getDropTier decides which tier a mob gets.
     */
    private enum DropTier {
        NORMAL(NORMAL_CHANCE),
        ELITE(ELITE_CHANCE),
        MINI_BOSS(MINI_BOSS_CHANCE),
        BOSS(BOSS_CHANCE);

        private final double baseChance;

        DropTier(double baseChance) {
            this.baseChance = baseChance;
        }

        private double baseChance() {
            return baseChance;
        }
    }
}
