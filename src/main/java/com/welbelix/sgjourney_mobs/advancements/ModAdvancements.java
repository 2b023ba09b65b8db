/*
 * Holds the advancement ids the mod grants, all in the sgjourney_mobs namespace and grouped by the
 * path prefixes galaxy, raid and goauld. Each id is only a lookup key: AdvancementHelper.grant
 * finds nothing unless an advancement with the same namespace and path is loaded on the server.
 */
package com.welbelix.sgjourney_mobs.advancements;

import net.minecraft.resources.ResourceLocation;

public final class ModAdvancements {
    public static final ResourceLocation ROOT = id("root");

    public static final ResourceLocation FIRST_ATMOSPHERIC_INCOMING = id("galaxy/first_atmospheric_incoming");
    public static final ResourceLocation FIRST_GATE_MESSAGE = id("galaxy/first_gate_message");
    public static final ResourceLocation COMTRYA = id("galaxy/comtrya");
    public static final ResourceLocation FIRST_RAID = id("galaxy/first_raid");
    /**
     * This is the only id under the raid/ prefix; FIRST_RAID sits under galaxy/, so the folder
     * that an advancement's definition lives in must follow these paths exactly.
     */
    public static final ResourceLocation IRIS_STOPPED_RAID = id("raid/iris_stopped_raid");

    public static final ResourceLocation FIRST_CAMPAIGN = id("goauld/first_campaign");
    public static final ResourceLocation FIRST_AWARENESS = id("goauld/first_awareness");
    public static final ResourceLocation CHILDREN_OF_THE_GODS = id("goauld/children_of_the_gods");
    public static final ResourceLocation THREAT_25 = id("goauld/threat_25");
    public static final ResourceLocation THREAT_50 = id("goauld/threat_50");
    public static final ResourceLocation THREAT_75 = id("goauld/threat_75");
    public static final ResourceLocation THREAT_100 = id("goauld/threat_100");

    public static final ResourceLocation TERRITORY_CHANGED = id("galaxy/territory_changed");
    public static final ResourceLocation FIRST_WORLD_LIBERATED = id("galaxy/first_world_liberated");

    private ModAdvancements() {
    }

    /**
     * A static method can be called from the field initializers above. fromNamespaceAndPath
     * rejects paths with characters outside ResourceLocation's allowed set, and such a failure
     * would occur while the class initializes.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", path);
    }
}
