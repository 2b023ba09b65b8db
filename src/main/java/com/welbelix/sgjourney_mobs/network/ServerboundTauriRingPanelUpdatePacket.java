/*
 * Asks the server to activate a Tauri ring panel entry by number, together with an NBT tag named
 * expected that is passed along unchanged. handle acts only when the sender's open menu is a
 * TauriRingPanelMenu for the same block position and still valid for that player, then delegates
 * to activateServer.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundTauriRingPanelUpdatePacket(
        BlockPos blockPos,
        int number,
        CompoundTag expected
) implements CustomPacketPayload {

    public static final Type<ServerboundTauriRingPanelUpdatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "c2s_tauri_ring_panel_update"));

    /**
     * The tag is decoded with the full compound-tag codec and handed to the menu as it arrives.
     */
    public static final StreamCodec<ByteBuf, ServerboundTauriRingPanelUpdatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ServerboundTauriRingPanelUpdatePacket::blockPos,
                    ByteBufCodecs.VAR_INT, ServerboundTauriRingPanelUpdatePacket::number,
                    ByteBufCodecs.COMPOUND_TAG, ServerboundTauriRingPanelUpdatePacket::expected,
                    ServerboundTauriRingPanelUpdatePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundTauriRingPanelUpdatePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var menu = ctx.player().containerMenu;
            if (!(menu instanceof TauriRingPanelMenu trpm)) return;

            // A packet naming a different block than the panel whose menu is open is ignored.
            if (!trpm.getBlockEntityPos().equals(packet.blockPos())) return;
            // stillValid re-checks the menu's own access rule at the moment the queued work runs,
            // not when the packet arrived.
            if (!trpm.stillValid(ctx.player())) return;

            trpm.activateServer(packet.number(), packet.expected());
        });
    }
}
