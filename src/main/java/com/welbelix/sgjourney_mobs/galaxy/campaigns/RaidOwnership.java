/*
 * Tags a mob with the system lord that owns its raid and with the raid's tier, stored under two
 * keys in the entity's persistent data. Readers get 0 or an empty string when the entity is null
 * or the tag is absent or out of range.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import net.minecraft.world.entity.Entity;

public final class RaidOwnership {
    private static final String RAID_OWNER_KEY = "sgjourney_mobs_raid_owner";
    private static final String RAID_TIER_KEY = "sgjourney_mobs_raid_tier";

    private RaidOwnership() {
    }

    /**
     * Only tiers 1 to 5 are stored, the same range CronusCampaign produces. Out-of-range values
     * are ignored and leave any earlier tier in place.
     */
    public static void setRaidTier(Entity entity, int tier) {
        if (entity == null || tier < 1 || tier > 5) {
            return;
        }

        entity.getPersistentData().putInt(RAID_TIER_KEY, tier);
    }

    public static int getRaidTier(Entity entity) {
        if (entity == null) {
            return 0;
        }

        // A missing key reads as 0, which is outside 1 to 5 and so reports 0.
        int tier = entity.getPersistentData().getInt(RAID_TIER_KEY);
        return tier >= 1 && tier <= 5 ? tier : 0;
    }

    public static void setRaidOwner(Entity entity, String systemLordId) {
        if (entity == null || systemLordId == null || systemLordId.isBlank()) {
            return;
        }

        entity.getPersistentData().putString(RAID_OWNER_KEY, systemLordId);
    }

    public static String getRaidOwner(Entity entity) {
        if (entity == null) {
            return "";
        }

        return entity.getPersistentData().getString(RAID_OWNER_KEY);
    }

    /**
     * setRaidOwner refuses blank ids, so a blank value here means no owner was ever set.
     */
    public static boolean hasRaidOwner(Entity entity) {
        return !getRaidOwner(entity).isBlank();
    }
}
