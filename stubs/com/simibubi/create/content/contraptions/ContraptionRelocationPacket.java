// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Tells clients a contraption entity was moved: they drop its motion so it does not glide there. */
public record ContraptionRelocationPacket(int entityId) implements CustomPacketPayload {
    public static final Type<ContraptionRelocationPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "contraption_relocation"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ContraptionRelocationPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> buf.writeVarInt(packet.entityId), buf -> new ContraptionRelocationPacket(buf.readVarInt()));

    public void handle(Entity receiver) {
        Entity entity = receiver.level().getEntity(entityId);
        if (entity instanceof AbstractContraptionEntity contraption) contraption.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
