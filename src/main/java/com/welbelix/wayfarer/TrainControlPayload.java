/*
 * Defines the train control handoff channel. `TrainControlPayload` goes from server to client with
 * a token, dimension, entity network id and UUID, a controls block position and a commit flag. The
 * client answers with `Ready`, which carries only the token. `register` sets up both directions on
 * one versioned channel. Client packets reach the replaceable `client` consumer on the main
 * thread, and `Ready` packets go to `TrainControlTransit.ready` with the sending server player.
 */
package com.welbelix.wayfarer;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-to-client train control handoff; {@link Ready} is the client's confirmation. */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public record TrainControlPayload(
        UUID token, ResourceLocation dimension, int entityId, UUID entity, BlockPos controls, boolean commit
) implements CustomPacketPayload {
    public static final Type<TrainControlPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wayfarer", "train_control_handoff"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TrainControlPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public TrainControlPayload decode(RegistryFriendlyByteBuf buf) {
                    // Reads token, dimension, entity id as a VarInt, entity UUID, block position
                    // and commit flag, matching the encode order exactly. As a VarInt, an id like
                    // 100 takes one byte.
                    return new TrainControlPayload(buf.readUUID(), buf.readResourceLocation(),
                            buf.readVarInt(), buf.readUUID(), buf.readBlockPos(), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, TrainControlPayload payload) {
                    buf.writeUUID(payload.token); buf.writeResourceLocation(payload.dimension);
                    buf.writeVarInt(payload.entityId); buf.writeUUID(payload.entity);
                    buf.writeBlockPos(payload.controls); buf.writeBoolean(payload.commit);
                }
            };
    /**
     * Until a handler is installed, incoming handoffs reach this no-op and are dropped.
     */
    static volatile Consumer<TrainControlPayload> client = packet -> { };

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Unlike the supergate preview channel, this one is not marked optional.
        final PayloadRegistrar registrar = event.registrar("wayfarer_train_controls").versioned("1");
        registrar.playToClient(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> client.accept(packet)));
        registrar.playToServer(Ready.TYPE, Ready.CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Runs as queued main-thread work. Only a sender that is a server player is
                    // passed on, and others are ignored.
                    if (context.player() instanceof ServerPlayer player) TrainControlTransit.ready(player, packet);
                }));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The client's confirmation. It carries the handoff token back so the server can match it to
     * the transfer it started.
     */
    public record Ready(UUID token) implements CustomPacketPayload {
        public static final Type<Ready> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("wayfarer", "train_control_ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ready> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Ready decode(RegistryFriendlyByteBuf buf) { return new Ready(buf.readUUID()); }
                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, Ready payload) { buf.writeUUID(payload.token); }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
