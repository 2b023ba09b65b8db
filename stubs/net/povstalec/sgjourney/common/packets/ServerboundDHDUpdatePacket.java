// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;

// A DHD button press sent by a client.
public record ServerboundDHDUpdatePacket(BlockPos blockPos, int symbol) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerboundDHDUpdatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney", "c2s_dhd_update"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundDHDUpdatePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ServerboundDHDUpdatePacket::blockPos,
            ByteBufCodecs.VAR_INT, ServerboundDHDUpdatePacket::symbol,
            ServerboundDHDUpdatePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundDHDUpdatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player().level().getBlockEntity(packet.blockPos()) instanceof AbstractDHDEntity<?> dhd)
                dhd.engageSymbol(packet.symbol());
        });
    }
}
