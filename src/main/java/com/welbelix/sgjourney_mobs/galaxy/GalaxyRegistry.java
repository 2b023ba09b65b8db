/*
 * Seeds the default galaxy into a GalaxySaveData through addXIfMissing calls keyed by GalaxyIds
 * constants. It adds eleven factions, each typed friendly or hostile. It adds five worlds, each
 * with an owning faction and system lord, then four bosses and four system lords, each tied to the
 * Goa'uld faction and a home world. seedDefaults runs the groups in a fixed order: factions,
 * worlds, bosses, then system lords.
 */
package com.welbelix.sgjourney_mobs.galaxy;

public final class GalaxyRegistry {
    private GalaxyRegistry() {}

    public static void seedDefaults(GalaxySaveData data) {
        seedFactions(data);
        seedWorlds(data);
        seedBosses(data);
        seedSystemLords(data);
    }

    private static void seedFactions(GalaxySaveData data) {
        data.addFactionIfMissing(GalaxyIds.Factions.GOAULD, GalaxyFactionType.HOSTILE);
        data.addFactionIfMissing(GalaxyIds.Factions.TOKRA, GalaxyFactionType.FRIENDLY);
        data.addFactionIfMissing(GalaxyIds.Factions.ASGARD, GalaxyFactionType.FRIENDLY);
        data.addFactionIfMissing(GalaxyIds.Factions.FREE_JAFFA, GalaxyFactionType.FRIENDLY);
        data.addFactionIfMissing(GalaxyIds.Factions.SGC, GalaxyFactionType.FRIENDLY);

        data.addFactionIfMissing(GalaxyIds.Factions.WRAITH, GalaxyFactionType.HOSTILE);
        data.addFactionIfMissing(GalaxyIds.Factions.ORI, GalaxyFactionType.HOSTILE);
        data.addFactionIfMissing(GalaxyIds.Factions.REPLICATORS, GalaxyFactionType.HOSTILE);
        data.addFactionIfMissing(GalaxyIds.Factions.NAKAI, GalaxyFactionType.HOSTILE);
        data.addFactionIfMissing(GalaxyIds.Factions.GENII, GalaxyFactionType.HOSTILE);
        data.addFactionIfMissing(GalaxyIds.Factions.VANIR, GalaxyFactionType.HOSTILE);
    }

    private static void seedWorlds(GalaxySaveData data) {
        // Earth is owned by the SGC with an empty system-lord id, the same owner pair that
        // liberateWorld writes when it frees a world.
        data.addWorldIfMissing(GalaxyIds.Worlds.EARTH, GalaxyIds.Factions.SGC, "");
        // Each Goa'uld world names as owner the system lord that is also its boss. defeatBoss
        // later uses the boss's world id to mark this world, and CronusCampaign.onDefeated matches
        // worlds by this owner id.
        data.addWorldIfMissing(GalaxyIds.Worlds.ABYDOS, GalaxyIds.Factions.GOAULD, GalaxyIds.SystemLords.RA);
        data.addWorldIfMissing(GalaxyIds.Worlds.CHULAK, GalaxyIds.Factions.GOAULD, GalaxyIds.SystemLords.APOPHIS);
        data.addWorldIfMissing(GalaxyIds.Worlds.NETU, GalaxyIds.Factions.GOAULD, GalaxyIds.SystemLords.SOKAR);
        data.addWorldIfMissing(GalaxyIds.Worlds.UNITAS, GalaxyIds.Factions.GOAULD, GalaxyIds.SystemLords.CRONUS);
    }

    private static void seedBosses(GalaxySaveData data) {
        // Each boss points back at the world that names it as owner, so defeatBoss can find the
        // world to mark and pass to succession.
        data.addBossIfMissing(GalaxyIds.Bosses.RA, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.ABYDOS);
        data.addBossIfMissing(GalaxyIds.Bosses.APOPHIS, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.CHULAK);
        data.addBossIfMissing(GalaxyIds.Bosses.SOKAR, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.NETU);
        data.addBossIfMissing(GalaxyIds.Bosses.CRONUS, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.UNITAS);
    }

    /**
     * The system lords repeat the boss ids and home worlds, so a boss and its lord share one id.
     */
    private static void seedSystemLords(GalaxySaveData data) {
        data.addSystemLordIfMissing(GalaxyIds.SystemLords.RA, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.ABYDOS);
        data.addSystemLordIfMissing(GalaxyIds.SystemLords.APOPHIS, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.CHULAK);
        data.addSystemLordIfMissing(GalaxyIds.SystemLords.SOKAR, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.NETU);
        data.addSystemLordIfMissing(GalaxyIds.SystemLords.CRONUS, GalaxyIds.Factions.GOAULD, GalaxyIds.Worlds.UNITAS);
    }
}
