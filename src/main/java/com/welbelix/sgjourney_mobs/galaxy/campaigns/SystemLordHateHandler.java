/*
 * Turns player kills into hate for the System Lord whose raid spawned the victim, or into that
 * lord's defeat when the victim is the lord itself. onLivingDeath filters the kill through
 * RaidOwnership and the lord's SystemLordState, then either calls handleSystemLordDefeat or asks
 * GalaxyDirector to add hate. The raid tier is recomputed from hate before and after the increase
 * with calculateRaidTier. Only a rise in tier messages the player and forces
 * GalaxyDirector.evaluateImmediately on the overworld.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.entities.BirdGuard;
import com.welbelix.sgjourney_mobs.entities.DogGuard;
import com.welbelix.sgjourney_mobs.entities.EliteSerpentGuard;
import com.welbelix.sgjourney_mobs.entities.FirstPrime;
import com.welbelix.sgjourney_mobs.entities.NecroJaffa;
import com.welbelix.sgjourney_mobs.entities.SerpentGuard;
import com.welbelix.sgjourney_mobs.entities.SystemLord;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.povstalec.sgjourney.common.entities.Jaffa;

/**
 * Receives combat kill events.
 *
 * This handler is the bridge between world combat and universe-level story
 * progression. If the killed entity was created by a specific System Lord raid,
 * that hate belongs only to that System Lord. Kills of entities without a raid
 * owner are ignored.
 *
 * It only tells GalaxyDirector: "a valid player action became meaningful enough
 * to increase or resolve a System Lord relationship."
 */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class SystemLordHateHandler {

    /**
     * Flat hate amounts per kill. getHateIncrease picks one by entity type, and the raid tier
     * affects only plain Jaffa.
     */
    private static final int JAFFA_HATE = 10;
    private static final int TIER_ONE_JAFFA_HATE = 20;
    private static final int GUARD_HATE = 25;
    private static final int ELITE_GUARD_HATE = 50;
    private static final int FIRST_PRIME_HATE = 100;

    private SystemLordHateHandler()
    {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event)
    {
        LivingEntity killedEntity = event.getEntity();

        // Client-side deaths are skipped, so hate is counted once, on the server.
        if(!(killedEntity.level() instanceof ServerLevel serverLevel))
            return;

        // Only a kill whose damage source entity is a server player counts. Deaths from mobs, the
        // environment or projectiles without a player owner never add hate.
        if(!(event.getSource().getEntity() instanceof ServerPlayer player))
            return;

        String systemLordId = RaidOwnership.getRaidOwner(killedEntity);

        // A blank owner means the entity was not spawned by a raid, so no System Lord is involved.
        if(systemLordId.isBlank())
            return;

        GalaxyDirector director = GalaxyDirector.get(serverLevel);
        SystemLordState systemLord = director.systemLord(systemLordId);

        // A lord is affected only while alive, with a started campaign and awareness of the
        // player. Even killing the lord's own entity is ignored until all four conditions hold,
        // because the defeat check below comes after this one.
        if(systemLord == null || !systemLord.alive()
                || !systemLord.campaignStarted() || !systemLord.awareOfPlayer())
            return;

        // A lord's own entity resolves the campaign instead of adding hate.
        if (isSystemLordEntity(killedEntity)) {
            handleSystemLordDefeat(director, player, systemLordId);
            return;
        }

        int raidTier = RaidOwnership.getRaidTier(killedEntity);

        // A raid tier of 0 from RaidOwnership is treated as unrecorded, so the tier that the
        // lord's current hate implies is used instead.
        if(raidTier == 0)
        {
            raidTier = calculateRaidTier(systemLordId, systemLord.hate());
        }

        int hateIncrease = getHateIncrease(killedEntity, raidTier);

        if(hateIncrease <= 0)
            return;

        // The tier before the increase is derived from hate, not read from the stored raid
        // strength. That way the escalation check compares two values computed the same way.
        int previousHate = systemLord.hate();
        int previousTier = calculateRaidTier(
                systemLordId,
                previousHate
        );

        director.increaseSystemLordHate(systemLordId, hateIncrease);

        // Hate is read again from the same state object after the director's update, so it
        // includes the increase just applied.
        int updatedHate = systemLord.hate();

        int updatedTier = calculateRaidTier(
                systemLordId,
                updatedHate
        );

        // The stored raid strength follows the new hate-derived tier on every counted kill, and
        // the data is marked dirty so the change is saved.
        systemLord.setRaidStrength(updatedTier);

        director.data().setDirty();

        SGJourneyMobs.LOGGER.debug(
                "System Lord {} hate increased by {} after {} killed {}. Hate: {} -> {}, raid tier: {}.",
                systemLordId,
                hateIncrease,
                player.getGameProfile().getName(),
                killedEntity.getType().toString(),
                previousHate,
                updatedHate,
                updatedTier
        );

        // Example with the fallback thresholds: hate 240 plus a Jaffa kill of 10 gives 250, which
        // moves the tier from 1 to 2. The player is then told and the director re-evaluates at
        // once; an increase that stays within a tier does neither.
        if(updatedTier > previousTier)
        {
            player.sendSystemMessage(
                    Component.literal(
                            displayName(systemLordId)
                                    + " has escalated his response. Raid Tier "
                                    + updatedTier
                                    + " unlocked."
                    )
            );

            director.evaluateImmediately(serverLevel.getServer().overworld());
        }
    }

    private static boolean isSystemLordEntity(LivingEntity entity) {
        return entity instanceof SystemLord
                || entity instanceof SystemLordRa;
    }

    /**
     * Lords with a boss id go through director.defeatBoss and an immediate evaluation. Any other
     * lord is only marked not alive and saved here, with no boss bookkeeping and no immediate
     * evaluation. The log and the chat message follow in both cases.
     */
    private static void handleSystemLordDefeat(
            GalaxyDirector director,
            ServerPlayer player,
            String systemLordId
    ) {
        String bossId = bossIdForSystemLord(systemLordId);

        if (!bossId.isBlank()) {
            director.defeatBoss(bossId);
            director.evaluateImmediately(player.serverLevel().getServer().overworld());
        } else {
            SystemLordState systemLord = director.systemLord(systemLordId);
            if (systemLord != null) {
                systemLord.setAlive(false);
                director.data().setDirty();
            }
        }

        SGJourneyMobs.LOGGER.debug(
                "System Lord {} was defeated by {}.",
                systemLordId,
                player.getGameProfile().getName()
        );

        player.sendSystemMessage(
                Component.literal(displayName(systemLordId) + " has been defeated.")
        );
    }

    /**
     * Checks run top to bottom and the first matching type wins, so an entity that is an instance
     * of several listed types gets the earliest value. Entities of no listed type return 0, and
     * the caller then ignores the kill.
     */
    private static int getHateIncrease(
            LivingEntity killedEntity,
            int raidTier
    )
    {
        if(killedEntity instanceof FirstPrime)
            return FIRST_PRIME_HATE;

        if(killedEntity instanceof DogGuard)
            return FIRST_PRIME_HATE;

        if(killedEntity instanceof EliteSerpentGuard)
            return ELITE_GUARD_HATE;

        if(killedEntity instanceof SerpentGuard)
            return GUARD_HATE;

        if(killedEntity instanceof BirdGuard)
            return GUARD_HATE;

        if(killedEntity instanceof NecroJaffa)
            return GUARD_HATE;

        // A Jaffa from a tier 1 raid gives 20 hate, and one from any other tier gives 10.
        if(killedEntity instanceof Jaffa)
        {
            return raidTier == 1
                    ? TIER_ONE_JAFFA_HATE
                    : JAFFA_HATE;
        }

        return 0;
    }

    /**
     * Four ids delegate to their campaign's own thresholds. Every other id uses the fallback
     * scale, which never returns below 1: for example, hate 600 passes the 500 check but not 750,
     * giving tier 3.
     */
    private static int calculateRaidTier(
            String systemLordId,
            int hate
    ) {
        if ("cronus".equals(systemLordId)) {
            return CronusCampaign.calculateRaidTier(hate);
        }

        if ("apophis".equals(systemLordId)) {
            return ApophisCampaign.calculateRaidTier(hate);
        }

        if ("ra".equals(systemLordId)) {
            return RaCampaign.calculateRaidTier(hate);
        }

        if ("sokar".equals(systemLordId)) {
            return SokarCampaign.calculateRaidTier(hate);
        }

        if (hate >= 1000) return 5;
        if (hate >= 750) return 4;
        if (hate >= 500) return 3;
        if (hate >= 250) return 2;
        return 1;
    }

    /**
     * Maps only the four campaign lords to a boss id equal to their own id. Every other id gets an
     * empty string, which sends handleSystemLordDefeat down its plain mark-as-dead branch.
     */
    private static String bossIdForSystemLord(String systemLordId) {
        if ("cronus".equals(systemLordId)) {
            return "cronus";
        }

        if ("apophis".equals(systemLordId)) {
            return "apophis";
        }

        if ("ra".equals(systemLordId)) {
            return "ra";
        }

        if ("sokar".equals(systemLordId)) {
            return "sokar";
        }

        return "";
    }

    /**
     * Builds a title-cased name by splitting on underscores and capitalising the first letter of
     * each piece. For example, "lord_yu" becomes "Lord Yu". Empty pieces from doubled or edge
     * underscores are skipped, so "a__b" becomes "A B".
     */
    private static String displayName(String systemLordId)
    {
        if(systemLordId == null || systemLordId.isBlank())
            return "Unknown System Lord";

        String[] parts = systemLordId.split("_");
        StringBuilder result = new StringBuilder();

        for(String part : parts)
        {
            if(part.isBlank())
                continue;

            if(!result.isEmpty())
                result.append(' ');

            result.append(Character.toUpperCase(part.charAt(0)));

            if(part.length() > 1)
                result.append(part.substring(1));
        }

        return result.toString();
    }
}
