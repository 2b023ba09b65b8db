/*
 * Registers each of the mod's custom network payloads with NeoForge so it can be encoded, sent and
 * handed to its handler. The one event handler gets a registrar bound to the mod's namespace and a
 * version string. For each payload it then declares the payload's TYPE id, its STREAM_CODEC and a
 * lambda that forwards to the payload's static handle method. Payloads registered with
 * playToClient travel from server to client and those registered with playToServer travel from
 * client to server, so the method chosen decides which side runs each handle method. The class
 * keeps no state; the registrations are held by NeoForge once the event has been handled.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.network.ClientboundDungeonInvitePacket;
import com.welbelix.sgjourney_mobs.network.ClientboundDungeonObjectivesPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenBlueprintWandScreenPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenConstructionStonePacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenDungeonExitPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenDungeonLobbyPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundStartDungeonBlueprintPlacementPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundTauriRingPanelUpdatePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundAbandonDungeonRunPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundCancelDungeonPartyPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundConstructionStonePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundCraftCartouchePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundDungeonInviteResponsePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundLeaveDungeonPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundOpenCompanionRosterPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundPlaceDungeonBlueprintPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundProgramCartouchePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundRefreshDungeonLobbyPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundRenameRingDestinationPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundRequestDungeonBlueprintPreviewPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundSaveCartoucheDraftPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundSaveDungeonBlueprintPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundSendDungeonInvitesPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundSetDialingNetworkFrequencyPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundStartDungeonPartyPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundTauriRingPanelUpdatePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundUndoDungeonBlueprintPacket;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The static register method runs only if this class is registered with the mod event bus, where
 * RegisterPayloadHandlersEvent is fired during loading; no EventBusSubscriber annotation on this
 * class does that.
 */
public class ModNetworking {
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is filed under the sgjourney_mobs namespace, and the version string
        // is compared when a client connects. If a codec changes without a new version string,
        // builds that disagree on the wire format can still connect and then misread each other's
        // payloads.
        PayloadRegistrar registrar = event.registrar("sgjourney_mobs").versioned("1.0");
        // Client-bound: the server sends this payload and the lambda runs on the client. Every
        // TYPE passed in this method is distinct, and each one appears exactly once.
        registrar.playToClient(
                ClientboundOpenConstructionStonePacket.TYPE,
                ClientboundOpenConstructionStonePacket.STREAM_CODEC,
                (payload, context) -> ClientboundOpenConstructionStonePacket.handle(payload, context));
        // Server-bound: the client encodes this payload and the server decodes and handles it. The
        // same STREAM_CODEC runs on both ends, so its write and read order must stay in step.
        registrar.playToServer(
                ServerboundConstructionStonePacket.TYPE,
                ServerboundConstructionStonePacket.STREAM_CODEC,
                (payload, context) -> ServerboundConstructionStonePacket.handle(payload, context));
        // The dungeon payloads sent to the client (objectives, lobby and invite) are registered
        // together here.
        registrar.playToClient(
                ClientboundDungeonObjectivesPacket.TYPE,
                ClientboundDungeonObjectivesPacket.STREAM_CODEC,
                (payload, context) -> ClientboundDungeonObjectivesPacket.handle(payload, context));
        registrar.playToClient(
                ClientboundOpenDungeonLobbyPacket.TYPE,
                ClientboundOpenDungeonLobbyPacket.STREAM_CODEC,
                (payload, context) -> ClientboundOpenDungeonLobbyPacket.handle(payload, context));
        registrar.playToClient(
                ClientboundDungeonInvitePacket.TYPE,
                ClientboundDungeonInvitePacket.STREAM_CODEC,
                (payload, context) -> ClientboundDungeonInvitePacket.handle(payload, context));
        // The dungeon party payloads that flow the other way (start, send invites, refresh lobby,
        // cancel and invite response) all run their handle methods on the server.
        registrar.playToServer(
                ServerboundStartDungeonPartyPacket.TYPE,
                ServerboundStartDungeonPartyPacket.STREAM_CODEC,
                (payload, context) -> ServerboundStartDungeonPartyPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundSendDungeonInvitesPacket.TYPE,
                ServerboundSendDungeonInvitesPacket.STREAM_CODEC,
                (payload, context) -> ServerboundSendDungeonInvitesPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundRefreshDungeonLobbyPacket.TYPE,
                ServerboundRefreshDungeonLobbyPacket.STREAM_CODEC,
                (payload, context) -> ServerboundRefreshDungeonLobbyPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundCancelDungeonPartyPacket.TYPE,
                ServerboundCancelDungeonPartyPacket.STREAM_CODEC,
                (payload, context) -> ServerboundCancelDungeonPartyPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundDungeonInviteResponsePacket.TYPE,
                ServerboundDungeonInviteResponsePacket.STREAM_CODEC,
                (payload, context) -> ServerboundDungeonInviteResponsePacket.handle(payload, context));
        // Client-bound dungeon exit payload; the leave and abandon payloads registered next go
        // back to the server.
        registrar.playToClient(
                ClientboundOpenDungeonExitPacket.TYPE,
                ClientboundOpenDungeonExitPacket.STREAM_CODEC,
                (payload, context) -> ClientboundOpenDungeonExitPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundLeaveDungeonPacket.TYPE,
                ServerboundLeaveDungeonPacket.STREAM_CODEC,
                (payload, context) -> ServerboundLeaveDungeonPacket.handle(payload, context));
        // The abandon payload has its own TYPE, separate from the leave payload above, so each has
        // its own codec and handler.
        registrar.playToServer(
                ServerboundAbandonDungeonRunPacket.TYPE,
                ServerboundAbandonDungeonRunPacket.STREAM_CODEC,
                (payload, context) -> ServerboundAbandonDungeonRunPacket.handle(payload, context));
        // The two blueprint payloads here are client-bound, while the blueprint save, preview,
        // place and undo payloads further down are server-bound.
        registrar.playToClient(
                ClientboundOpenBlueprintWandScreenPacket.TYPE,
                ClientboundOpenBlueprintWandScreenPacket.STREAM_CODEC,
                (payload, context) -> ClientboundOpenBlueprintWandScreenPacket.handle(payload, context));
        registrar.playToClient(
                ClientboundStartDungeonBlueprintPlacementPacket.TYPE,
                ClientboundStartDungeonBlueprintPlacementPacket.STREAM_CODEC,
                (payload, context) -> ClientboundStartDungeonBlueprintPlacementPacket.handle(payload, context));
        // The Tauri ring panel update exists as two separate types, one for each direction. Each
        // has its own codec, so changing the fields of one does not change the other.
        registrar.playToClient(
                ClientboundTauriRingPanelUpdatePacket.TYPE,
                ClientboundTauriRingPanelUpdatePacket.STREAM_CODEC,
                (payload, context) -> ClientboundTauriRingPanelUpdatePacket.handle(payload, context));
        registrar.playToServer(
                ServerboundTauriRingPanelUpdatePacket.TYPE,
                ServerboundTauriRingPanelUpdatePacket.STREAM_CODEC,
                (payload, context) -> ServerboundTauriRingPanelUpdatePacket.handle(payload, context));
        // Server-bound ring destination rename.
        registrar.playToServer(
                ServerboundRenameRingDestinationPacket.TYPE,
                ServerboundRenameRingDestinationPacket.STREAM_CODEC,
                (payload, context) -> ServerboundRenameRingDestinationPacket.handle(payload, context));
        // Although it is named like the client-bound Open payloads, this one is registered with
        // playToServer, so its handle method runs on the server.
        registrar.playToServer(
                ServerboundOpenCompanionRosterPacket.TYPE,
                ServerboundOpenCompanionRosterPacket.STREAM_CODEC,
                (payload, context) -> ServerboundOpenCompanionRosterPacket.handle(payload, context));
        // The three cartouche payloads (program, craft and save draft) are all server-bound.
        registrar.playToServer(
                ServerboundProgramCartouchePacket.TYPE,
                ServerboundProgramCartouchePacket.STREAM_CODEC,
                (payload, context) -> ServerboundProgramCartouchePacket.handle(payload, context));
        registrar.playToServer(
                ServerboundCraftCartouchePacket.TYPE,
                ServerboundCraftCartouchePacket.STREAM_CODEC,
                (payload, context) -> ServerboundCraftCartouchePacket.handle(payload, context));
        registrar.playToServer(
                ServerboundSaveCartoucheDraftPacket.TYPE,
                ServerboundSaveCartoucheDraftPacket.STREAM_CODEC,
                (payload, context) -> ServerboundSaveCartoucheDraftPacket.handle(payload, context));
        // Server-bound payload that carries a dialing network frequency from the client.
        registrar.playToServer(
                ServerboundSetDialingNetworkFrequencyPacket.TYPE,
                ServerboundSetDialingNetworkFrequencyPacket.STREAM_CODEC,
                (payload, context) -> ServerboundSetDialingNetworkFrequencyPacket.handle(payload, context));
        // The dungeon blueprint save, preview request, place and undo payloads are all
        // server-bound. They end the list, and nothing registered after them depends on them.
        registrar.playToServer(
                ServerboundSaveDungeonBlueprintPacket.TYPE,
                ServerboundSaveDungeonBlueprintPacket.STREAM_CODEC,
                (payload, context) -> ServerboundSaveDungeonBlueprintPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundRequestDungeonBlueprintPreviewPacket.TYPE,
                ServerboundRequestDungeonBlueprintPreviewPacket.STREAM_CODEC,
                (payload, context) -> ServerboundRequestDungeonBlueprintPreviewPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundPlaceDungeonBlueprintPacket.TYPE,
                ServerboundPlaceDungeonBlueprintPacket.STREAM_CODEC,
                (payload, context) -> ServerboundPlaceDungeonBlueprintPacket.handle(payload, context));
        registrar.playToServer(
                ServerboundUndoDungeonBlueprintPacket.TYPE,
                ServerboundUndoDungeonBlueprintPacket.STREAM_CODEC,
                (payload, context) -> ServerboundUndoDungeonBlueprintPacket.handle(payload, context));
    }
}
