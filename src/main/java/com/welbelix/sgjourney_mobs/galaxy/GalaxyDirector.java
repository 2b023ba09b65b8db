/*
 * Gives one server a single entry point to the galaxy save data and its event manager. Callers get
 * a director from get, read faction, world, boss and system-lord state through it, and change that
 * state through the discover, threat, trust, hate, defeat and liberation methods. Each of those
 * methods calls setDirty on the save data only when the looked-up entry exists and a change is
 * attempted. evaluate runs a fixed pass: it collects due events, hands this director to the
 * territory, story, campaign, communication and trader directors in that order, then logs the due
 * events. increaseSystemLordHate and liberateWorld also grant server-wide advancements.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.advancements.AdvancementHelper;
import com.welbelix.sgjourney_mobs.advancements.ModAdvancements;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.CronusCampaign;
import com.welbelix.sgjourney_mobs.galaxy.directors.CampaignDirector;
import com.welbelix.sgjourney_mobs.galaxy.directors.CommunicationDirector;
import com.welbelix.sgjourney_mobs.galaxy.directors.StoryDirector;
import com.welbelix.sgjourney_mobs.galaxy.directors.TerritoryDirector;
import com.welbelix.sgjourney_mobs.galaxy.directors.TraderDirector;

import java.util.Collection;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class GalaxyDirector {
    private final GalaxySaveData data;
    private final GalaxyEventManager eventManager;
    private final MinecraftServer server;

    private GalaxyDirector(GalaxySaveData data, MinecraftServer server) {
        this.data = data;
        this.eventManager = new GalaxyEventManager(data);
        this.server = server;
    }

    /**
     * Builds a new director on every call, with its event manager created over the save data
     * obtained for this level. The director holds only references, so the galaxy state itself
     * lives in that save data.
     */
    public static GalaxyDirector get(ServerLevel level) {
        return new GalaxyDirector(GalaxySaveData.get(level), level.getServer());
    }

    public GalaxySaveData data() {
        return data;
    }

    public GalaxyEventManager events() {
        return eventManager;
    }

    public MinecraftServer server() {
        return server;
    }

    public Collection<GalaxyEventState> allEvents() {
        return eventManager.events();
    }

    public GalaxyEventState scheduleEvent(GalaxyEventType type, GalaxyEventPriority priority, String factionId, String worldId, long triggerGameTime) {
        return eventManager.scheduleEvent(type, priority, factionId, worldId, triggerGameTime);
    }

    public GalaxyEventState scheduleEvent(GalaxyEventType type, GalaxyEventPriority priority, String factionId, String worldId, long triggerGameTime, String payload) {
        return eventManager.scheduleEvent(type, priority, factionId, worldId, triggerGameTime, payload);
    }

    public boolean completeEvent(String id) {
        return eventManager.completeEvent(id);
    }

    public void evaluate(ServerLevel level) {
        long currentGameTime = level.getGameTime();
        // Due events are collected before the sub-directors run, and this pass uses them only for
        // the debug log at the end.
        Map<String, GalaxyEventState> dueEvents = eventManager.dueEvents(currentGameTime);

        SGJourneyMobs.LOGGER.debug(
            "Galaxy Director evaluation at game time {}. {} event(s) are currently due.",
            currentGameTime,
            dueEvents.size()
        );

        // Ownership repair runs before the story, campaign, communication and trader directors, so
        // every later step in this pass runs after it.
        TerritoryDirector.repairInitialOwnership(this);
        StoryDirector.evaluate(level, this);
        CampaignDirector.evaluate(level, this);

        CommunicationDirector.evaluate(level, this);
        TraderDirector.evaluate(level, this);

        // Due events are only logged here.
        for (GalaxyEventState event : dueEvents.values()) {
            SGJourneyMobs.LOGGER.debug(
                "Due galaxy event: id={}, type={}, priority={}, faction={}, world={}, payload={}",
                event.id(),
                event.type(),
                event.priority(),
                event.factionId(),
                event.worldId(),
                event.payload()
            );
        }
    }

    /**
     * Runs exactly the same full pass as evaluate, with no added behaviour.
     */
    public void evaluateImmediately(ServerLevel level) {
        evaluate(level);
    }

    public FactionState faction(String id) {
        return data.getFaction(id);
    }

    public WorldState world(String id) {
        return data.getWorld(id);
    }

    public BossState boss(String id) {
        return data.getBoss(id);
    }

    public SystemLordState systemLord(String id) {
        return data.getSystemLord(id);
    }

    /**
     * For each discovery setter, an unknown id does nothing. A known id is set discovered and
     * flagged dirty even if it was already discovered.
     */
    public void discoverFaction(String id) {
        FactionState faction = data.getFaction(id);
        if (faction != null) {
            faction.setDiscovered(true);
            data.setDirty();
        }
    }

    public void discoverWorld(String id) {
        WorldState world = data.getWorld(id);
        if (world != null) {
            world.setDiscovered(true);
            data.setDirty();
        }
    }

    public void discoverBoss(String id) {
        BossState boss = data.getBoss(id);
        if (boss != null) {
            boss.setDiscovered(true);
            data.setDirty();
        }
    }

    public void discoverSystemLord(String id) {
        SystemLordState lord = data.getSystemLord(id);
        if (lord != null) {
            lord.setDiscovered(true);
            data.setDirty();
        }
    }

    /**
     * The amount goes straight to addThreat with no range check here, so negative amounts pass
     * through as given; increaseTrust works the same way with addTrust.
     */
    public void increaseThreat(String factionId, int amount) {
        FactionState faction = data.getFaction(factionId);
        if (faction != null) {
            faction.addThreat(amount);
            data.setDirty();
        }
    }

    public void increaseTrust(String factionId, int amount) {
        FactionState faction = data.getFaction(factionId);
        if (faction != null) {
            faction.addTrust(amount);
            data.setDirty();
        }
    }

    /**
     * Advancements are decided by comparing hate before and after addHate, not by the amount
     * passed, so whatever addHate does to the value is what counts. For example, hate 240 plus 300
     * gives 540, crossing 250 and 500 in one call, so THREAT_25 and THREAT_50 are both granted. A
     * drop from 540 to 200 grants nothing.
     */
    public void increaseSystemLordHate(String systemLordId, int amount) {
        SystemLordState lord = data.getSystemLord(systemLordId);
        // An unknown lord or a zero amount changes nothing and grants nothing.
        if (lord == null || amount == 0) {
            return;
        }

        int oldHate = lord.hate();
        lord.addHate(amount);
        int newHate = lord.hate();

        // If addHate leaves hate unchanged, the method returns without granting advancements or
        // calling setDirty.
        if (newHate == oldHate) {
            return;
        }

        // The first gained hate means the galaxy has noticed the player.
        if (oldHate <= 0 && newHate > 0) {
            AdvancementHelper.grantAll(server, ModAdvancements.CHILDREN_OF_THE_GODS);
        }

        // These four thresholds are the same boundaries CronusCampaign.calculateRaidTier uses for
        // tiers 2 to 5.
        grantHateThresholdIfCrossed(oldHate, newHate, 250, ModAdvancements.THREAT_25);
        grantHateThresholdIfCrossed(oldHate, newHate, 500, ModAdvancements.THREAT_50);
        grantHateThresholdIfCrossed(oldHate, newHate, 750, ModAdvancements.THREAT_75);
        grantHateThresholdIfCrossed(oldHate, newHate, 1000, ModAdvancements.THREAT_100);

        data.setDirty();
    }

    /**
     * The lower bound is strict and the upper bound inclusive, so each threshold fires only on the
     * call that first reaches it. Going from 250 to 300 does not grant THREAT_25 again.
     */
    private void grantHateThresholdIfCrossed(int oldHate, int newHate, int threshold, ResourceLocation advancementId) {
        if (oldHate < threshold && newHate >= threshold) {
            AdvancementHelper.grantAll(server, advancementId);
        }
    }

    /**
     * Unlocking an address also marks the boss discovered.
     */
    public void unlockBossAddress(String bossId) {
        BossState boss = data.getBoss(bossId);
        if (boss != null) {
            boss.setAddressUnlocked(true);
            boss.setDiscovered(true);
            data.setDirty();
        }
    }

    /**
     * Unknown or already-defeated bosses return at once, so a second call for the same boss does
     * nothing while its defeated flag stays set.
     */
    public void defeatBoss(String bossId) {
        BossState boss = data.getBoss(bossId);
        if (boss == null || boss.defeated()) {
            return;
        }

        boss.setDefeated(true);

        // The boss id is looked up as a system-lord id, which works because GalaxyIds uses the
        // same strings for both.
        SystemLordState defeatedLord = data.getSystemLord(bossId);
        if (defeatedLord != null) {
            defeatedLord.setAlive(false);
        }

        WorldState world = data.getWorld(boss.worldId());
        if (world != null) {
            world.setBossDefeated(true);
            // Story progress is raised to at least 1; higher progress is kept.
            if (world.storyProgress() < 1) {
                world.setStoryProgress(1);
            }
        }

        // Cronus resolves his territory and succession through his own campaign.
        if ("cronus".equals(bossId)) {
            CronusCampaign.onDefeated(this);
        } else {
            // Other bosses resolve succession only for the boss's own world, whereas
            // CronusCampaign.onDefeated covers every world Cronus owns.
            TerritoryDirector.resolveSuccession(this, boss.worldId(), bossId);
        }
        data.setDirty();
    }

    public void liberateWorld(String worldId) {
        WorldState world = data.getWorld(worldId);
        if (world != null) {
            // wasLiberated is read before the writes, so the advancements fire only on the first
            // liberation. The owner fields are rewritten to the SGC with an empty lord on every
            // call.
            boolean wasLiberated = world.liberated();

            world.setLiberated(true);
            world.setOwnerFaction(GalaxyIds.Factions.SGC);
            world.setOwnerSystemLord("");

            if (!wasLiberated) {
                AdvancementHelper.grantAll(server, ModAdvancements.TERRITORY_CHANGED);
                AdvancementHelper.grantAll(server, ModAdvancements.FIRST_WORLD_LIBERATED);
            }

            data.setDirty();
        }
    }

    public boolean isWorldLiberated(String worldId) {
        WorldState world = data.getWorld(worldId);
        // Unknown worlds count as not liberated.
        return world != null && world.liberated();
    }
}
