/*
 * Defines the Fire payload, which carries only the seat entity id as a VarInt, and registers its
 * client-to-server handler. The handler runs on the server thread through enqueueWork. It fires
 * only when the sender rides a CannonSeat whose id matches the packet and whose anchor holds a
 * ControlledCannon; otherwise the packet is ignored.
 */
package com.welbelix.sgjourney_mobs.turret;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class CannonNetwork {
    public record Fire(int seatId) implements CustomPacketPayload {
        public static final Type<Fire> TYPE = new Type<>(TurretRegistration.id("heavy_staff_cannon_fire"));
        public static final StreamCodec<ByteBuf, Fire> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Fire::seatId, Fire::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("sgjourney_mobs").versioned("1.0").playToServer(
            Fire.TYPE, Fire.CODEC, (packet, context) -> context.enqueueWork(() -> {
                // The shooter passed to fire is the server-side sender, so the packet's id only
                // has to name the seat currently being ridden.
                if (context.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof CannonSeat seat
                    && seat.getId() == packet.seatId()
                    && player.serverLevel().getBlockEntity(seat.anchor) instanceof ControlledCannon device)
                    device.fire(player);
            }));
    }
}
