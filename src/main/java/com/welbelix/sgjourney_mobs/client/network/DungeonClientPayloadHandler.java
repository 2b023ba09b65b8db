/*
 * Applies the client side of the mod's dungeon, construction and ring-transporter packets. Each
 * overload takes one packet type and either opens the matching screen with values read from the
 * packet, or hands the packet to a client state holder for construction preview, objectives or
 * blueprint placement. The ring panel update is the only handler that writes to a block entity; it
 * needs a loaded client level and otherwise drops the packet.
 */
package com.welbelix.sgjourney_mobs.client.network;

import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;
import com.welbelix.sgjourney_mobs.client.ConstructionPreviewClient;
import com.welbelix.sgjourney_mobs.client.DungeonBlueprintPlacementClient;
import com.welbelix.sgjourney_mobs.client.DungeonObjectiveClientState;
import com.welbelix.sgjourney_mobs.client.screen.AsgardConstructionStoneScreen;
import com.welbelix.sgjourney_mobs.client.screen.DungeonBlueprintWandScreen;
import com.welbelix.sgjourney_mobs.client.screen.DungeonExitScreen;
import com.welbelix.sgjourney_mobs.client.screen.DungeonInviteScreen;
import com.welbelix.sgjourney_mobs.client.screen.DungeonLobbyScreen;
import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;
import com.welbelix.sgjourney_mobs.network.ClientboundDungeonInvitePacket;
import com.welbelix.sgjourney_mobs.network.ClientboundDungeonObjectivesPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenBlueprintWandScreenPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenConstructionStonePacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenDungeonExitPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenDungeonLobbyPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundStartDungeonBlueprintPlacementPacket;
import com.welbelix.sgjourney_mobs.network.ClientboundTauriRingPanelUpdatePacket;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DungeonClientPayloadHandler {
    private DungeonClientPayloadHandler() {
    }

    /**
     * The preview state is started first, and the screen opens only if that start produced a
     * current preview; otherwise the open screen is left as it is.
     */
    public static void handle(ClientboundOpenConstructionStonePacket message) {
        ConstructionPreviewClient.start(message);
        if (ConstructionPreviewClient.current() != null) {
            Minecraft.getInstance().setScreen(new AsgardConstructionStoneScreen(ConstructionPreviewClient.current()));
        }
    }

    public static void handle(ClientboundDungeonObjectivesPacket message) {
        DungeonObjectiveClientState.accept(message);
    }

    public static void handle(ClientboundOpenDungeonLobbyPacket message) {
        // Replaces whatever screen is open; everything the lobby shows comes from the packet.
        Minecraft.getInstance().setScreen(new DungeonLobbyScreen(
                message.controller(),
                message.dungeons(),
                message.players(),
                message.runStatus()
        ));
    }

    public static void handle(ClientboundDungeonInvitePacket message) {
        Minecraft.getInstance().setScreen(new DungeonInviteScreen(
                message.sessionId(),
                message.hostName(),
                message.dungeonName(),
                message.difficulty()
        ));
    }

    public static void handle(ClientboundOpenDungeonExitPacket message) {
        Minecraft.getInstance().setScreen(new DungeonExitScreen(message.controller()));
    }

    public static void handle(ClientboundOpenBlueprintWandScreenPacket message) {
        Minecraft.getInstance().setScreen(new DungeonBlueprintWandScreen(
                message.first(),
                message.second(),
                message.selectionComplete(),
                message.structures()
        ));
    }

    public static void handle(ClientboundStartDungeonBlueprintPlacementPacket message) {
        DungeonBlueprintPlacementClient.start(message);
    }

    public static void handle(ClientboundTauriRingPanelUpdatePacket message) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client level there is no block entity to look up, so the update is dropped.
        if (minecraft.level == null) {
            return;
        }
        // Prefer the panel held by the open menu so its screen sees the update
        BlockEntity blockEntity = minecraft.player != null
                && minecraft.player.containerMenu instanceof TauriRingPanelMenu panelMenu
                && panelMenu.getBlockEntityPos().equals(message.blockPos())
                ? panelMenu.panel()
                : minecraft.level.getBlockEntity(message.blockPos());
        // The instanceof test also rejects null, which getBlockEntity returns when that position
        // holds no block entity.
        if (blockEntity instanceof TauriRingPanelEntity panel) {
            // Copies into fresh lists so the panel holds its own mutable lists, separate from the
            // ones in the packet.
            panel.ringsPos = new ArrayList<>(message.ringsPos());
            panel.ringsName = new ArrayList<>(message.ringsName());
            panel.ringCustomLabels = new ArrayList<>(message.customLabels());
            panel.applyMenuState(message.panelState(), minecraft.level.registryAccess());
        }
    }
}
