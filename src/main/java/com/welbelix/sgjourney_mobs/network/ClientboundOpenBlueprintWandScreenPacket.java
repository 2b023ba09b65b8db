/*
 * Server-to-client request to open the blueprint wand screen with two corner positions, whether
 * the selection is complete, and a list of structure names. The client handler receives it on the
 * main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.client.network.DungeonClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundOpenBlueprintWandScreenPacket(
        BlockPos first,
        BlockPos second,
        boolean selectionComplete,
        List<String> structures
) implements CustomPacketPayload {

    public static final Type<ClientboundOpenBlueprintWandScreenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "open_blueprint_wand_screen"));

    /**
     * Fields travel in declaration order. Each structure name is capped at 200 characters, but the
     * list codec sets no limit on how many names there are.
     */
    public static final StreamCodec<ByteBuf, ClientboundOpenBlueprintWandScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    ClientboundOpenBlueprintWandScreenPacket::first,
                    BlockPos.STREAM_CODEC,
                    ClientboundOpenBlueprintWandScreenPacket::second,
                    ByteBufCodecs.BOOL,
                    ClientboundOpenBlueprintWandScreenPacket::selectionComplete,
                    ByteBufCodecs.stringUtf8(200).apply(ByteBufCodecs.list()),
                    ClientboundOpenBlueprintWandScreenPacket::structures,
                    ClientboundOpenBlueprintWandScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the call from the network thread to the client main thread before the
     * handler runs.
     */
    public static void handle(ClientboundOpenBlueprintWandScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }
}
