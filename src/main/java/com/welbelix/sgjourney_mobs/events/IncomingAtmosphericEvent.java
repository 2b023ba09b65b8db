/*
 * Starts a scheduled atmospheric galaxy event as an incoming wormhole to a Stargate near an
 * eligible player, and turns the connection's callbacks into player messages, advancements and
 * campaign changes. start picks the player, reads the payload from the event and hands the
 * connection manager a callback; the custom-gate callbacks forward to the native ones, so both
 * gate kinds behave alike. When the wormhole opens the payload is delivered, and ORI_INTRO or
 * SOKAR_INTRO activate their campaigns. A later close marks the event complete in the overworld
 * GalaxyDirector, while a failure defers it.
 */
package com.welbelix.sgjourney_mobs.events;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.advancements.AdvancementHelper;
import com.welbelix.sgjourney_mobs.advancements.ModAdvancements;
import com.welbelix.sgjourney_mobs.galaxy.AtmosphericPayload;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.SokarCampaign;
import com.welbelix.sgjourney_mobs.stargate.ConnectionStartResult;
import com.welbelix.sgjourney_mobs.stargate.RequiredGateType;
import com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager;
import com.welbelix.wayfarer.GateBlockEntity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.povstalec.sgjourney.api.stargate.Stargate;

public final class IncomingAtmosphericEvent {

    /**
     * 400 ticks, 20 seconds at 20 ticks per second, passed as the connection's open duration.
     */
    private static final int OPEN_DURATION_TICKS = 20 * 20;

    private IncomingAtmosphericEvent() {
    }

    /**
     * Returns RETRY_LATER without starting anything when no player qualifies; otherwise it returns
     * whatever the connection manager reports for the start.
     */
    public static ConnectionStartResult start(MinecraftServer server, GalaxyEventState galaxyEvent) {
        ServerPlayer targetPlayer = StargateConnectionManager.findEligiblePlayer(server, RequiredGateType.ANY);
        if (targetPlayer == null) {
            SGJourneyMobs.LOGGER.debug(
                    "Could not start atmospheric event {} because no eligible player has a loaded receiving gate.",
                    galaxyEvent.id()
            );
            return ConnectionStartResult.RETRY_LATER;
        }

        // Resolved once here and captured by every callback, so all stages of one connection
        // report the same payload.
        AtmosphericPayload payload = AtmosphericPayload.fromId(galaxyEvent.payload());

        return StargateConnectionManager.startIncomingNearPlayerWithResult(
                server,
                targetPlayer,
                galaxyEvent.id(),
                OPEN_DURATION_TICKS,
                RequiredGateType.ANY,
                new StargateConnectionManager.ConnectionCallback() {
                    @Override
                    public void onCustomDialStarted(String connectionId, GateBlockEntity receiver, UUID sessionId) {
                        // The custom gate entity and session are dropped, since the shared handler
                        // uses neither gate argument.
                        onDialStarted(connectionId, null, null);
                    }

                    @Override
                    public void onCustomWormholeOpened(String connectionId, GateBlockEntity receiver, UUID sessionId) {
                        onWormholeOpened(connectionId, null, null);
                    }

                    @Override
                    public void onDialStarted(String connectionId, Stargate sourceGate, Stargate targetGate) {
                        targetPlayer.sendSystemMessage(Component.literal("Unscheduled off-world activation."));
                        SGJourneyMobs.LOGGER
                                .debug("Atmospheric event {} began dialing with payload {}.", connectionId, payload);
                    }

                    @Override
                    public void onWormholeOpened(String connectionId, Stargate sourceGate, Stargate targetGate) {
                        SGJourneyMobs.LOGGER
                                .debug("Atmospheric event {} wormhole opened with payload {}.", connectionId, payload);
                        // This grant and the campaign changes below come before, and regardless
                        // of, the alive check inside deliverPayload.
                        AdvancementHelper.grant(targetPlayer, ModAdvancements.FIRST_ATMOSPHERIC_INCOMING);
                        deliverPayload(targetPlayer, payload);

                        if (payload == AtmosphericPayload.ORI_INTRO) {
                            // The director is always fetched through the overworld level,
                            // whichever dimension the receiving gate is in.
                            GalaxyDirector director = GalaxyDirector.get(server.overworld());
                            director.discoverFaction("ori");
                            SGJourneyMobs.LOGGER
                                    .debug("The Ori introduction wormhole opened successfully. The Ori campaign is now active.");
                        }
                        if (payload == AtmosphericPayload.SOKAR_INTRO) {
                            GalaxyDirector director = GalaxyDirector.get(server.overworld());
                            SokarCampaign.activate(server.overworld(), director);
                            SGJourneyMobs.LOGGER
                                    .debug("Sokar's introduction wormhole opened successfully. The Sokar campaign is now active.");
                        }
                    }

                    @Override
                    public void onConnectionClosed(String connectionId, boolean wormholeOpened) {
                        // A closure comes only after the wormhole opened (failures before that
                        // arrive through onConnectionFailed, which defers), so the event completes.
                        GalaxyDirector director = GalaxyDirector.get(server.overworld());
                        director.completeEvent(galaxyEvent.id());
                        SGJourneyMobs.LOGGER.debug("Atmospheric event {} completed normally and was marked complete.",
                                connectionId);
                    }

                    @Override
                    public void onConnectionFailed(String connectionId) {
                        // A failure is deferred for 1200 ticks (60 seconds), so the event can run
                        // again rather than being lost.
                        GalaxyDirector.get(server.overworld()).events()
                                .deferEvent(galaxyEvent.id(), server.overworld().getGameTime() + 20 * 60);
                        SGJourneyMobs.LOGGER.debug("Atmospheric event {} failed before completion and was deferred.",
                                connectionId);
                        // The player may have died since the event began, so the message goes only
                        // to a living one.
                        if (targetPlayer.isAlive()) {
                            targetPlayer.sendSystemMessage(Component.literal("Incoming signal lost."));
                        }
                    }
                }
        );
    }

    /**
     * Sends the payload's lines to the player; nothing at all happens for a dead player.
     */
    private static void deliverPayload(ServerPlayer player, AtmosphericPayload payload) {
        if (!player.isAlive()) return;
        // Every payload other than SILENT grants the first-gate-message advancement, before the
        // switch picks the lines.
        if (payload != AtmosphericPayload.SILENT) {
            AdvancementHelper.grant(player, ModAdvancements.FIRST_GATE_MESSAGE);
        }

        switch (payload) {
        case UNKNOWN_SIGNAL -> {
            player.sendSystemMessage(Component.literal("Unknown signal detected."));
        }
        case TOKRA_PING -> {
            player.sendSystemMessage(Component.literal("Tok'ra transmission received."));
        }
        case ASGARD_PING -> {
            player.sendSystemMessage(Component.literal("Asgard subspace signal detected."));
        }
        // KOMTRAYA is the only payload here that grants an advancement of its own.
        case KOMTRAYA -> {
            player.sendSystemMessage(Component.literal("Komtraya."));
            AdvancementHelper.grant(player, ModAdvancements.COMTRYA);
        }
        case ORI_INTRO -> {
            player.sendSystemMessage(Component.literal("Unknown transmission received."));
            player.sendSystemMessage(Component.literal("Hallowed are the Ori."));
        }
        case SOKAR_INTRO -> {
            player.sendSystemMessage(Component.literal("Incoming transmission received."));
            player.sendSystemMessage(Component.literal(
                    "People of the Tau'ri, you have something of mine. I want it back!"
            ));
        }
        // SILENT and any payload without its own case send no message.
        default -> {
        }
        }
    }
}
