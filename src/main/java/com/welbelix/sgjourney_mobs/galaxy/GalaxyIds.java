/*
 * Holds the string ids for factions, worlds, bosses and system lords, grouped in holder classes
 * that cannot be instantiated. The save data seeding and the campaigns share these ids. The
 * Abydos, Chulak and Unitas world ids match the paths of the sgjourney dimensions that
 * CampaignDiscoveryHandler turns into world lookups.
 */
package com.welbelix.sgjourney_mobs.galaxy;

public final class GalaxyIds {
    private GalaxyIds() {
    }

    public static final class Factions {
        public static final String GOAULD = "goauld";
        public static final String TOKRA = "tokra";
        public static final String ASGARD = "asgard";
        public static final String FREE_JAFFA = "free_jaffa";
        public static final String SGC = "sgc";

        public static final String WRAITH = "wraith";
        public static final String ORI = "ori";
        public static final String REPLICATORS = "replicators";
        public static final String NAKAI = "nakai";
        public static final String GENII = "genii";
        public static final String VANIR = "vanir";

        private Factions() {
        }
    }

    public static final class Worlds {
        public static final String EARTH = "earth";
        public static final String ABYDOS = "abydos";
        public static final String CHULAK = "chulak";
        public static final String NETU = "netu";
        public static final String UNITAS = "unitas";

        private Worlds() {
        }
    }

    /**
     * Boss ids double as system-lord ids: defeatBoss passes a boss id to getSystemLord, and
     * CronusCampaign uses one string for both its campaign id and its lord id.
     */
    public static final class Bosses {
        public static final String RA = "ra";
        public static final String APOPHIS = "apophis";
        public static final String SOKAR = "sokar";
        public static final String CRONUS = "cronus";

        private Bosses() {
        }
    }

    /**
     * These values must stay equal to the Bosses values for those shared lookups to find the
     * matching lord.
     */
    public static final class SystemLords {
        public static final String RA = "ra";
        public static final String APOPHIS = "apophis";
        public static final String SOKAR = "sokar";
        public static final String CRONUS = "cronus";

        private SystemLords() {
        }
    }
}
