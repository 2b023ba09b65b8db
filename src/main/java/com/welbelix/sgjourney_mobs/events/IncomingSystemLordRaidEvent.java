/*
 * Turns galaxy raid events into incoming wormhole connections to a gate near an eligible player,
 * then sends the raid's units through that gate one at a time. start resolves the event payload
 * into an owner, tier and required gate type, and asks the connection manager to dial in. Its
 * callback registers an ActiveDeployment in a shared static list once the wormhole opens.
 * onServerTick then advances every deployment once per server tick: each unit is checked against
 * the receiving gate's iris, then either blocked or spawned in front of the gate.
 * cancelForGalaxyReset empties that list.
 */
package com.welbelix.sgjourney_mobs.events;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.advancements.AdvancementHelper;
import com.welbelix.sgjourney_mobs.advancements.ModAdvancements;
import com.welbelix.sgjourney_mobs.cronus.CronusRegistration;
import com.welbelix.sgjourney_mobs.entities.OriPrior;
import com.welbelix.sgjourney_mobs.galaxy.BossState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyRaidAggressionHandler;
import com.welbelix.sgjourney_mobs.galaxy.GalaxySaveData;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.ApophisCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.CronusCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.OriCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaidOwnership;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.SokarCampaign;
import com.welbelix.sgjourney_mobs.stargate.ConnectionStartResult;
import com.welbelix.sgjourney_mobs.stargate.IrisDefenseManager;
import com.welbelix.sgjourney_mobs.stargate.RaidReceiver;
import com.welbelix.sgjourney_mobs.stargate.RequiredGateType;
import com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager;
import com.welbelix.wayfarer.GateBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.init.EntityInit;
import net.povstalec.sgjourney.common.sgjourney.Wormhole;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class IncomingSystemLordRaidEvent {
    /**
     * Passed to the connection manager as the wormhole's open duration: 900 ticks, which is 45
     * seconds at the game's 20 ticks per second.
     */
    private static final int OPEN_DURATION_TICKS = 900;
    /**
     * Ticks to wait after a unit is spawned or blocked. Each tick decrements the counter and
     * returns, so after setting 30 the next unit is handled on the 31st tick.
     */
    private static final int DEPLOYMENT_DELAY_TICKS = 30;
    /**
     * Added to the current game time when a connection fails before its wormhole opens. For
     * example, a failure at game time 24000 defers the event to 25200.
     */
    private static final long RETRY_DELAY_TICKS = 1200L;
    /**
     * Filled only by the wormhole-opened callback in start, drained by onServerTick as deployments
     * finish, and emptied by cancelForGalaxyReset.
     */
    private static final List<ActiveDeployment> ACTIVE_DEPLOYMENTS = new ArrayList<>();

    private IncomingSystemLordRaidEvent() {}

    /**
     * Stops every running raid at once: releases any pending iris impact, drops queued and pending
     * units, flags each deployment finished, then empties the shared list.
     */
    public static void cancelForGalaxyReset(MinecraftServer server) {
        for (ActiveDeployment deployment : ACTIVE_DEPLOYMENTS) {
            AbstractStargateEntity gate = getGateEntity(server, deployment.targetGate);
            // Only native iris gates have a pending impact released here; custom receivers are not
            // touched by this branch.
            if (deployment.pendingImpactId != null && gate instanceof IrisStargateEntity iris) {
                IrisDefenseManager.clearPendingImpact(iris);
            }
            deployment.remainingUnits.clear();
            deployment.clearPendingUnit();
            deployment.finished = true;
        }
        ACTIVE_DEPLOYMENTS.clear();
    }

    /**
     * Returns CANCEL for an unrecognised payload or a Cronus raid that may not run, and
     * RETRY_LATER when no player has a suitable loaded gate. Otherwise it returns the connection
     * manager's own result. The event is marked complete only later, inside the opened callback.
     */
    public static RaidStartResult start(ServerLevel level, GalaxyEventState event) {
        RaidDefinition raid = RaidDefinition.fromEvent(event);
        if (raid == null) {
            SGJourneyMobs.LOGGER.warn("Raid event {} has an unknown payload: {}", event.id(), event.payload());
            return RaidStartResult.CANCEL;
        }

        // canDeployCronus is true for every other owner, so only Cronus raids can be cancelled by
        // this check.
        if (!canDeployCronus(GalaxyDirector.get(level).data(), raid.raidOwnerId())) {
            return RaidStartResult.CANCEL;
        }

        MinecraftServer server = level.getServer();
        ServerPlayer targetPlayer = StargateConnectionManager.findEligiblePlayer(server, raid.requiredGateType());
        if (targetPlayer == null) {
            SGJourneyMobs.LOGGER.debug("Could not start {} raid {} because no eligible player has a loaded receiving gate.",
                    raid.raidOwnerId(), event.id());
            return RaidStartResult.RETRY_LATER;
        }

        // A one-element array, because the anonymous callback can only capture effectively final
        // locals yet must record that the wormhole opened. onConnectionFailed reads it to tell a
        // failure before opening from one after.
        boolean[] wormholeOpened = {false};

        ConnectionStartResult connectionResult = StargateConnectionManager.startIncomingNearPlayerWithResult(
                server,
                targetPlayer,
                event.id(),
                OPEN_DURATION_TICKS,
                raid.requiredGateType(),
                new StargateConnectionManager.ConnectionCallback() {
                    @Override
                    public void onDialStarted(String eventId, Stargate sourceGate, Stargate targetGate) {
                        SGJourneyMobs.LOGGER.debug("{} tier {} raid {} began dialing.",
                                raid.raidOwnerId(), raid.tier(), eventId);
                    }

                    @Override
                    public void onWormholeOpened(String eventId, Stargate sourceGate, Stargate targetGate) {
                        opened(eventId, RaidReceiver.nativeGate(targetGate));
                    }

                    @Override
                    public void onCustomWormholeOpened(String eventId, GateBlockEntity targetGate, UUID travelId) {
                        opened(eventId, RaidReceiver.custom(targetGate, travelId));
                    }

                    // Shared by the native and custom wormhole callbacks. It completes the galaxy
                    // event, grants the first-raid advancement to the target player, builds the
                    // unit queue and registers the deployment that onServerTick will advance.
                    private void opened(String eventId, RaidReceiver targetGate) {
                        wormholeOpened[0] = true;
                        // Completing the event at open time means a later connection failure
                        // leaves it completed instead of deferring it again.
                        GalaxyDirector.get(level).completeEvent(event.id());
                        AdvancementHelper.grant(targetPlayer, ModAdvancements.FIRST_RAID);

                        Queue<Supplier<? extends EntityType<?>>> deployment = createDeploymentQueue(raid);
                        ACTIVE_DEPLOYMENTS.add(new ActiveDeployment(
                                eventId,
                                raid.raidOwnerId(),
                                raid.tier(),
                                targetPlayer,
                                targetGate,
                                deployment));

                        SGJourneyMobs.LOGGER.debug("{} tier {} raid {} started processing {} incoming unit(s).",
                                raid.raidOwnerId(), raid.tier(), eventId, deployment.size());
                    }

                    @Override
                    public void onConnectionClosed(String eventId, boolean completedNormally) {
                        SGJourneyMobs.LOGGER.debug("{} raid {} connection closed.", raid.raidOwnerId(), eventId);
                    }

                    @Override
                    public void onConnectionFailed(String eventId) {
                        // Before opening, the event is deferred by RETRY_DELAY_TICKS so it can be
                        // tried again. After opening, only a log line is written; the deployment
                        // stays in the list and ends through its own gate-connected check.
                        if (!wormholeOpened[0]) {
                            GalaxyDirector.get(level).events().deferEvent(event.id(),
                                    level.getGameTime() + RETRY_DELAY_TICKS);
                            SGJourneyMobs.LOGGER.debug("{} raid {} failed before deployment and was deferred for retry.",
                                    raid.raidOwnerId(), eventId);
                            return;
                        }
                        SGJourneyMobs.LOGGER.debug("{} raid {} connection failed after its wormhole had already opened.",
                                raid.raidOwnerId(), eventId);
                    }
                }
        );

        return switch (connectionResult) {
            case STARTED -> RaidStartResult.STARTED;
            case RETRY_LATER -> RaidStartResult.RETRY_LATER;
            case CANCEL -> RaidStartResult.CANCEL;
        };
    }

    /**
     * Any owner other than Cronus passes. For Cronus, both the system-lord and boss records must
     * exist, the lord must be alive with its campaign started, and the boss must not be defeated;
     * a missing record yields false.
     */
    private static boolean canDeployCronus(GalaxySaveData data, String owner) {
        if (!"cronus".equals(owner)) {
            return true;
        }

        SystemLordState lord = data.getSystemLord(owner);
        BossState boss = data.getBoss(owner);
        return lord != null
                && lord.alive()
                && lord.campaignStarted()
                && boss != null
                && !boss.defeated();
    }

    /**
     * Picks a layout from the owner id; queue order is spawn order. Unknown owners fall back to
     * four Jaffa. For example, ori tier 3 queues 6 soldiers, 2 lieutenants, 1 commander and 1
     * prior, 10 units in all.
     */
    private static Queue<Supplier<? extends EntityType<?>>> createDeploymentQueue(RaidDefinition raid) {
        Queue<Supplier<? extends EntityType<?>>> deployment = new ArrayDeque<>();
        if ("apophis".equals(raid.raidOwnerId())) {
            addApophisDeployment(deployment, raid.tier());
            return deployment;
        }
        if ("cronus".equals(raid.raidOwnerId())) {
            // Cronus reuses the serpent layout with its own commander for tier 5; the lambda reads
            // CronusRegistration.CRONUS only when the unit is polled.
            addSerpentDeployment(deployment, raid.tier(), () -> CronusRegistration.CRONUS);
            return deployment;
        }
        if ("ra".equals(raid.raidOwnerId())) {
            addRaDeployment(deployment, raid.tier());
            return deployment;
        }
        if ("sokar".equals(raid.raidOwnerId())) {
            addSokarDeployment(deployment, raid.tier());
            return deployment;
        }
        if ("ori".equals(raid.raidOwnerId())) {
            addOriDeployment(deployment, raid.tier());
            return deployment;
        }
        if ("wraith".equals(raid.raidOwnerId())) {
            // These four owners ignore the tier and always send five units of a single type.
            addEntity(deployment, ModEntities.WRAITH::get, 5);
            return deployment;
        }
        if ("genii".equals(raid.raidOwnerId())) {
            addEntity(deployment, ModEntities.GENII_SOLDIER::get, 5);
            return deployment;
        }
        if ("vanir".equals(raid.raidOwnerId())) {
            addEntity(deployment, ModEntities.VANIR_SOLDIER::get, 5);
            return deployment;
        }
        if ("nakai".equals(raid.raidOwnerId())) {
            addEntity(deployment, ModEntities.NAKAI_SOLDIER::get, 5);
            return deployment;
        }
        if ("replicators".equals(raid.raidOwnerId())) {
            addReplicatorDeployment(deployment, raid.tier());
            return deployment;
        }

        addStandardJaffa(deployment, 4);
        return deployment;
    }

    /**
     * Apophis uses the serpent layout with the generic system lord as its tier-5 commander.
     */
    private static void addApophisDeployment(Queue<Supplier<? extends EntityType<?>>> deployment, int tier) {
        addSerpentDeployment(deployment, tier, ModEntities.SYSTEM_LORD::get);
    }

    /**
     * Tiers 1 to 5 build fixed groups, and any other tier falls back to four Jaffa. In tier 5 the
     * commander is queued last, so it comes through after the guards and First Prime.
     */
    private static void addSerpentDeployment(
            Queue<Supplier<? extends EntityType<?>>> deployment,
            int tier,
            Supplier<? extends EntityType<?>> commander
    ) {
        switch (tier) {
            case 1 -> addStandardJaffa(deployment, 4);
            case 2 -> addEntity(deployment, ModEntities.SERPENT_GUARD::get, 4);
            case 3 -> addEntity(deployment, ModEntities.ELITE_SERPENT_GUARD::get, 4);
            case 4 -> {
                addEntity(deployment, ModEntities.SERPENT_GUARD::get, 2);
                addEntity(deployment, ModEntities.ELITE_SERPENT_GUARD::get, 2);
                addEntity(deployment, ModEntities.FIRST_PRIME::get, 1);
            }
            case 5 -> {
                addEntity(deployment, ModEntities.ELITE_SERPENT_GUARD::get, 2);
                addEntity(deployment, ModEntities.FIRST_PRIME::get, 1);
                addEntity(deployment, commander, 1);
            }
            default -> addStandardJaffa(deployment, 4);
        }
    }

    /**
     * Ra's tier 5 ends with the Ra system lord; tiers outside 1 to 5 fall back to four Jaffa.
     */
    private static void addRaDeployment(Queue<Supplier<? extends EntityType<?>>> deployment, int tier) {
        switch (tier) {
            case 1 -> addStandardJaffa(deployment, 4);
            case 2 -> addEntity(deployment, ModEntities.BIRD_GUARD::get, 4);
            case 3 -> {
                addStandardJaffa(deployment, 2);
                addEntity(deployment, ModEntities.BIRD_GUARD::get, 4);
            }
            case 4 -> {
                addStandardJaffa(deployment, 2);
                addEntity(deployment, ModEntities.BIRD_GUARD::get, 3);
                addEntity(deployment, ModEntities.DOG_GUARD::get, 1);
            }
            case 5 -> {
                addEntity(deployment, ModEntities.BIRD_GUARD::get, 3);
                addEntity(deployment, ModEntities.DOG_GUARD::get, 1);
                addEntity(deployment, ModEntities.SYSTEM_LORD_RA::get, 1);
            }
            default -> addStandardJaffa(deployment, 4);
        }
    }

    /**
     * Sokar's tier 5 uses the generic system lord type; spawnUnit gives that entity the name
     * "Sokar".
     */
    private static void addSokarDeployment(Queue<Supplier<? extends EntityType<?>>> deployment, int tier) {
        switch (tier) {
            case 1 -> addStandardJaffa(deployment, 4);
            case 2 -> addEntity(deployment, ModEntities.NECRO_JAFFA::get, 4);
            case 3 -> addEntity(deployment, ModEntities.NECRO_JAFFA::get, 6);
            case 4 -> {
                addStandardJaffa(deployment, 2);
                addEntity(deployment, ModEntities.NECRO_JAFFA::get, 8);
            }
            case 5 -> {
                addEntity(deployment, ModEntities.NECRO_JAFFA::get, 8);
                addEntity(deployment, ModEntities.SYSTEM_LORD::get, 1);
            }
            default -> addStandardJaffa(deployment, 4);
        }
    }

    /**
     * Unlike the other layouts, the fallback for an unknown tier is four Ori soldiers, not Jaffa.
     */
    private static void addOriDeployment(Queue<Supplier<? extends EntityType<?>>> deployment, int tier) {
        switch (tier) {
            case 1 -> {
                addEntity(deployment, ModEntities.ORI_SOLDIER::get, 4);
                addEntity(deployment, ModEntities.ORI_PRIOR::get, 1);
            }
            case 2 -> {
                addEntity(deployment, ModEntities.ORI_SOLDIER::get, 5);
                addEntity(deployment, ModEntities.ORI_LIEUTENANT::get, 1);
                addEntity(deployment, ModEntities.ORI_PRIOR::get, 1);
            }
            case 3 -> {
                addEntity(deployment, ModEntities.ORI_SOLDIER::get, 6);
                addEntity(deployment, ModEntities.ORI_LIEUTENANT::get, 2);
                addEntity(deployment, ModEntities.ORI_COMMANDER::get, 1);
                addEntity(deployment, ModEntities.ORI_PRIOR::get, 1);
            }
            case 4 -> {
                addEntity(deployment, ModEntities.ORI_SOLDIER::get, 6);
                addEntity(deployment, ModEntities.ORI_COMMANDER::get, 2);
                addEntity(deployment, ModEntities.ORI_PRIOR::get, 2);
                addEntity(deployment, ModEntities.TOMIN::get, 1);
            }
            case 5 -> {
                addEntity(deployment, ModEntities.ORI_SOLDIER::get, 8);
                addEntity(deployment, ModEntities.ORI_COMMANDER::get, 3);
                addEntity(deployment, ModEntities.ORI_PRIOR::get, 2);
                addEntity(deployment, ModEntities.ORI_DOCI::get, 1);
                addEntity(deployment, ModEntities.ADRIA::get, 1);
            }
            default -> addEntity(deployment, ModEntities.ORI_SOLDIER::get, 4);
        }
    }

    /**
     * Only tier 2 differs. fromEvent produces tier 1 or 2 for replicators.
     */
    private static void addReplicatorDeployment(Queue<Supplier<? extends EntityType<?>>> deployment, int tier) {
        switch (tier) {
            case 1 -> addEntity(deployment, ModEntities.REPLICATOR::get, 8);
            case 2 -> {
                addEntity(deployment, ModEntities.REPLICATOR::get, 10);
                addEntity(deployment, ModEntities.REPLICATOR_CARTER::get, 1);
            }
            default -> addEntity(deployment, ModEntities.REPLICATOR::get, 8);
        }
    }

    /**
     * Jaffa come from the base stargate mod's registry; the lambda delays the registry lookup
     * until the unit is polled.
     */
    private static void addStandardJaffa(Queue<Supplier<? extends EntityType<?>>> deployment, int count) {
        addEntity(deployment, () -> EntityInit.JAFFA.get(), count);
    }

    /**
     * Adds the same supplier count times, so a count of zero or less adds nothing. Suppliers are
     * resolved to entity types only when tick polls them.
     */
    private static void addEntity(Queue<Supplier<? extends EntityType<?>>> deployment,
            Supplier<? extends EntityType<?>> entityType, int count) {
        for (int i = 0; i < count; i++) {
            deployment.add(entityType);
        }
    }

    /**
     * Callers test the result with instanceof, which is also false for null, before treating it as
     * an iris gate.
     */
    private static AbstractStargateEntity getGateEntity(MinecraftServer server, RaidReceiver gate) {
        return gate.nativeEntity(server);
    }

    /**
     * Custom receivers answer through their own iris info. Native gates with an iris go through
     * IrisDefenseManager, and native gates without one always pass. travelId stays fixed for a
     * unit while it waits, so repeated calls refer to the same unit.
     */
    private static IrisDefenseManager.ImpactResult processIrisImpact(
            MinecraftServer server,
            RaidReceiver gate,
            EntityType<?> entityType,
            String travelId
    ) {
        if (gate.customGate() != null) {
            return gate.customGate().irisInfo().raidImpact(entityType, travelId);
        }

        AbstractStargateEntity gateEntity = getGateEntity(server, gate);
        return gateEntity instanceof IrisStargateEntity irisGate
                ? IrisDefenseManager.processIncomingEntity(irisGate, entityType, travelId)
                : IrisDefenseManager.ImpactResult.PASSED;
    }

    /**
     * Runs after each server tick. Finished deployments are removed through the iterator, which
     * avoids a concurrent-modification failure while looping.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        var iterator = ACTIVE_DEPLOYMENTS.iterator();
        while (iterator.hasNext()) {
            ActiveDeployment deployment = iterator.next();
            deployment.tick(server);
            if (deployment.finished) {
                iterator.remove();
            }
        }
    }

    private record RaidDefinition(String raidOwnerId, int tier, RequiredGateType requiredGateType) {
        /**
         * Prefixed payloads for the five campaign owners take their tier from that campaign's
         * parser. Wraith, Genii, Vanir and Nakai match only their exact tier-1 payload and need a
         * Pegasus or Universe gate. Blank or unmatched payloads return null, which start treats as
         * CANCEL.
         */
        private static RaidDefinition fromEvent(GalaxyEventState event) {
            String payload = event.payload();
            if (payload == null || payload.isBlank()) {
                return null;
            }

            if (payload.startsWith("apophis_tier_")) {
                return new RaidDefinition("apophis", ApophisCampaign.tierFromPayload(payload), RequiredGateType.ANY);
            }

            if (payload.startsWith("cronus_tier_")) {
                return new RaidDefinition("cronus", CronusCampaign.tierFromPayload(payload), RequiredGateType.ANY);
            }

            if (payload.startsWith("ra_tier_")) {
                return new RaidDefinition("ra", RaCampaign.tierFromPayload(payload), RequiredGateType.ANY);
            }

            if (payload.startsWith("sokar_tier_")) {
                return new RaidDefinition("sokar", SokarCampaign.tierFromPayload(payload), RequiredGateType.ANY);
            }

            if (payload.startsWith("ori_tier_")) {
                return new RaidDefinition("ori", OriCampaign.tierFromPayload(payload), RequiredGateType.ANY);
            }

            // Only the exact string matches, so for example "wraith_tier_2" falls through and
            // returns null.
            if ("wraith_tier_1".equals(payload)) {
                return new RaidDefinition("wraith", 1, RequiredGateType.PEGASUS);
            }

            if ("genii_tier_1".equals(payload)) {
                return new RaidDefinition("genii", 1, RequiredGateType.PEGASUS);
            }

            if ("vanir_tier_1".equals(payload)) {
                return new RaidDefinition("vanir", 1, RequiredGateType.PEGASUS);
            }

            if ("nakai_tier_1".equals(payload)) {
                return new RaidDefinition("nakai", 1, RequiredGateType.UNIVERSE);
            }

            if (payload.startsWith("replicator_tier_")) {
                // Only a literal "_2" suffix gives tier 2: "replicator_tier_2" becomes 2, while
                // "replicator_tier_3" and "replicator_tier_12" (whose last two characters are
                // "12") become 1.
                int tier = payload.endsWith("_2") ? 2 : 1;
                return new RaidDefinition("replicators", tier, RequiredGateType.ANY);
            }

            return null;
        }
    }

    /**
     * Per-raid state advanced one tick at a time. A polled unit is held in pendingType until the
     * iris either blocks it or lets it pass, so a unit kept waiting by the iris is never lost or
     * duplicated.
     */
    private static final class ActiveDeployment {
        private final String eventId;
        private final String systemLordId;
        private final int tier;
        private final ServerPlayer targetPlayer;
        private final RaidReceiver targetGate;
        private final Queue<Supplier<? extends EntityType<?>>> remainingUnits;
        /**
         * Ticks left before the next unit may be handled; set only after a unit is spawned or
         * blocked.
         */
        private int deploymentCooldown;
        /**
         * Counts polled units and also numbers each unit's impact id, so every unit of a raid gets
         * a distinct id.
         */
        private int processedCount;
        /**
         * Incremented after every spawnUnit call, even if that call returned early without adding
         * an entity. It also picks the unit's lateral slot.
         */
        private int spawnedCount;
        private int blockedCount;
        private EntityType<?> pendingType;
        /**
         * Non-null only while a unit is pending, which is how the cancel paths know an iris impact
         * may need releasing.
         */
        private String pendingImpactId;
        /**
         * Set when the queue runs out, the gate is lost, Cronus may no longer deploy, or the
         * galaxy is reset; onServerTick removes the deployment on the same tick.
         */
        private boolean finished;

        private ActiveDeployment(String eventId, String systemLordId, int tier, ServerPlayer targetPlayer,
                                 RaidReceiver targetGate,
                                 Queue<Supplier<? extends EntityType<?>>> remainingUnits) {
            this.eventId = eventId;
            this.systemLordId = systemLordId;
            this.tier = tier;
            this.targetPlayer = targetPlayer;
            this.targetGate = targetGate;
            this.remainingUnits = remainingUnits;
        }

        /**
         * The checks run in a fixed order. The Cronus and gate checks come before the cooldown, so
         * a raid stops at once even in the middle of a cooldown.
         */
        private void tick(MinecraftServer server) {
            if (finished) {
                return;
            }

            // Save data is re-read every tick, so if the Cronus lord dies or his boss is defeated
            // mid-raid, all remaining units are dropped.
            if ("cronus".equals(systemLordId) && !canDeployCronus(GalaxySaveData.get(server.overworld()), systemLordId)) {
                AbstractStargateEntity gate = getGateEntity(server, targetGate);
                if (pendingImpactId != null && gate instanceof IrisStargateEntity iris) {
                    IrisDefenseManager.clearPendingImpact(iris);
                }
                remainingUnits.clear();
                clearPendingUnit();
                finished = true;
                return;
            }

            // Stop deploying once the receiving gate is gone or no longer connected.
            if (!targetGate.checkValidity() || !targetGate.isConnected()) {
                // Only the pending unit is cleared here; queued units stay in the queue, but the
                // finished deployment is removed and never ticks again.
                if (pendingImpactId != null && getGateEntity(server, targetGate) instanceof IrisStargateEntity iris) {
                    IrisDefenseManager.clearPendingImpact(iris);
                }
                clearPendingUnit();
                finished = true;
                return;
            }

            if (deploymentCooldown > 0) {
                deploymentCooldown--;
                return;
            }

            // A new unit is polled only when none is pending. For an event id E, the first unit's
            // impact id is E_unit_0 and the second's is E_unit_1.
            if (pendingType == null) {
                Supplier<? extends EntityType<?>> next = remainingUnits.poll();
                // The completion summary comes on the first tick after the last unit's cooldown
                // runs out.
                if (next == null) {
                    SGJourneyMobs.LOGGER.debug("{} tier {} raid {} completed: {} processed, {} blocked, {} spawned.",
                            systemLordId, tier, eventId, processedCount, blockedCount, spawnedCount);
                    finished = true;
                    return;
                }
                pendingType = next.get();
                pendingImpactId = eventId + "_unit_" + processedCount;
                processedCount++;
            }

            IrisDefenseManager.ImpactResult impactResult = processIrisImpact(server, targetGate, pendingType, pendingImpactId);
            // No cooldown is set, so the same unit is checked again on the next tick.
            if (impactResult == IrisDefenseManager.ImpactResult.WAITING) {
                return;
            }

            // A blocked unit is counted, earns the target player the iris advancement, and is
            // dropped before the usual delay.
            if (impactResult == IrisDefenseManager.ImpactResult.BLOCKED) {
                blockedCount++;
                AdvancementHelper.grant(targetPlayer, ModAdvancements.IRIS_STOPPED_RAID);
                SGJourneyMobs.LOGGER.debug("{} tier {} raid {} unit {} was blocked by the iris. Impact strength: {}.",
                        systemLordId, tier, eventId, BuiltInRegistries.ENTITY_TYPE.getKey(pendingType),
                        IrisDefenseManager.getImpactDamage(pendingType));
                clearPendingUnit();
                deploymentCooldown = DEPLOYMENT_DELAY_TICKS;
                return;
            }

            // Any result other than WAITING or BLOCKED spawns the unit. The index is read before
            // the increment, so the first unit uses slot 0.
            spawnUnit(server, pendingType, spawnedCount);
            spawnedCount++;
            clearPendingUnit();
            deploymentCooldown = DEPLOYMENT_DELAY_TICKS;
        }

        private void clearPendingUnit() {
            pendingType = null;
            pendingImpactId = null;
        }

        /**
         * Does nothing if the receiver has no pose. If the entity cannot be created it logs a
         * warning and stops.
         */
        private void spawnUnit(MinecraftServer server, EntityType<?> entityType, int spawnIndex) {
            RaidReceiver.Pose pose = targetGate.pose(server);
            if (pose == null) {
                return;
            }
            ServerLevel level = pose.level();

            Entity entity = entityType.create(level);
            if (entity == null) {
                SGJourneyMobs.LOGGER.warn("Failed to create raid entity {}.", BuiltInRegistries.ENTITY_TYPE.getKey(entityType));
                return;
            }

            // Every unit carries its raid owner and tier; Ori Priors also receive the tier on the
            // entity itself.
            RaidOwnership.setRaidOwner(entity, systemLordId);
            RaidOwnership.setRaidTier(entity, tier);
            if (entity instanceof OriPrior prior) prior.setRaidTier(tier);
            if ("sokar".equals(systemLordId) && entityType == ModEntities.SYSTEM_LORD.get()) {
                entity.setCustomName(Component.literal("Sokar"));
                entity.setCustomNameVisible(true);
            }

            Vec3 center = pose.center();
            Direction direction = pose.facing();
            Vec3 forward = pose.forward();
            // Rotates forward by 90 degrees in the horizontal plane: a forward vector of (0, 0, 1)
            // gives a sideways vector of (-1, 0, 0).
            Vec3 sideways = new Vec3(-forward.z, 0.0D, forward.x);
            // Slots cycle through centre, one side and the other: indices 0, 3 and 6 are centred,
            // 1 and 4 are offset by -0.65, and 2 and 5 by +0.65.
            double lateralOffset = switch (spawnIndex % 3) {
                case 1 -> -0.65D;
                case 2 -> 0.65D;
                default -> 0.0D;
            };
            // Places the unit 2.35 blocks in front of the gate centre. For example, centre (10.5,
            // 65, 20.5) facing (0, 0, 1) with index 1 gives (11.15, 65, 22.85), lowered to y 64
            // below.
            Vec3 spawnPosition = center.add(forward.scale(2.35D)).add(sideways.scale(lateralOffset));

            // Drops the unit one block below the computed point and turns its yaw to match the
            // gate's facing, with level pitch.
            entity.moveTo(spawnPosition.x, spawnPosition.y - 1.0D, spawnPosition.z, direction.toYRot(), 0.0F);

            // Only Mob instances are finalized as command spawns, marked as galaxy raid mobs and
            // set to target the player; other entities are just placed.
            if (entity instanceof Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.COMMAND, null);
                GalaxyRaidAggressionHandler.markAsGalaxyRaidMob(mob);
                mob.setTarget(targetPlayer);
            }
            // The wormhole sound plays only if the level actually accepted the entity.
            if (level.addFreshEntity(entity)) {
                Wormhole.playWormholeSound(level, entity);
            }
        }
    }
}
