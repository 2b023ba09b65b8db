/*
 * Carries a server-to-client update for a ring panel block: the panel's position, a list of ring
 * positions, a list of ring names, text labels and a panel state tag. STREAM_CODEC turns these
 * fields into bytes and back, and handle passes a received packet to the client-side dungeon
 * handler on the game thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.client.network.DungeonClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundTauriRingPanelUpdatePacket(BlockPos blockPos,
                                                    List<BlockPos> ringsPos,
                                                    List<Component> ringsName,
                                                    List<String> customLabels,
                                                    CompoundTag panelState) implements CustomPacketPayload {
    /**
     * Namespaced id that marks this payload type on the wire.
     */
    public static final Type<ClientboundTauriRingPanelUpdatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "s2c_tauri_ring_panel_update"));
    /**
     * Fields are written and read in the listed order, so both sides must use the same order; each
     * list is sent with its length first.
     */
    public static final StreamCodec<ByteBuf, ClientboundTauriRingPanelUpdatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ClientboundTauriRingPanelUpdatePacket::blockPos,
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), ClientboundTauriRingPanelUpdatePacket::ringsPos,
                    ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.apply(ByteBufCodecs.list()), ClientboundTauriRingPanelUpdatePacket::ringsName,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ClientboundTauriRingPanelUpdatePacket::customLabels,
                    ByteBufCodecs.COMPOUND_TAG, ClientboundTauriRingPanelUpdatePacket::panelState,
                    ClientboundTauriRingPanelUpdatePacket::new
            );

    /**
     * Shorter form for callers without labels or state: it fills in six empty strings and an empty
     * tag, and the nCopies list cannot be changed.
     */
    public ClientboundTauriRingPanelUpdatePacket(BlockPos blockPos,
                                                 List<BlockPos> ringsPos,
                                                 List<Component> ringsName) {
        this(blockPos, ringsPos, ringsName, Collections.nCopies(6, ""), new CompoundTag());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ClientboundTauriRingPanelUpdatePacket packet, final IPayloadContext ctx) {
        // Moves the work off the network thread that decoded the packet and onto the main game
        // thread.
        ctx.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }
}
