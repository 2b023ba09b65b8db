/*
 * Defines two payloads: Toggle, sent from client to server with no data, and State, sent from
 * server to client with a player UUID and an active flag. Both handlers queue their work onto the
 * main thread. On the server a Toggle goes to PhaseRuntime.toggle, and on the client a State is
 * written into that player's persistent data under "sgmobs_phase_active".
 */
package com.welbelix.sgjourney_mobs.phase;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class PhaseNetwork {
    public record Toggle() implements CustomPacketPayload {
        public static final Type<Toggle> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "phase_toggle"));
        /**
         * A unit codec writes no bytes and decodes every packet to the same instance.
         */
        public static final StreamCodec<ByteBuf, Toggle> CODEC = StreamCodec.unit(new Toggle());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record State(UUID player, boolean active) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "phase_state"));
        public static final StreamCodec<ByteBuf, State> CODEC = new StreamCodec<>() {
            // decode must read in exactly the order encode writes: the high bits, then the low
            // bits, then the flag, 17 bytes in all.
            @Override public State decode(ByteBuf b) { return new State(new UUID(b.readLong(), b.readLong()), b.readBoolean()); }
            @Override public void encode(ByteBuf b, State s) {
                b.writeLong(s.player.getMostSignificantBits()); b.writeLong(s.player.getLeastSignificantBits()); b.writeBoolean(s.active);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string, so any change to either payload format
        // needs a new one.
        PayloadRegistrar r = event.registrar("sgmobs_phase").versioned("1");
        r.playToServer(Toggle.TYPE, Toggle.CODEC, (Toggle p, IPayloadContext c) -> c.enqueueWork(() -> {
            // The cast skips any sender that is not a ServerPlayer.
            if (c.player() instanceof ServerPlayer player) PhaseRuntime.toggle(player);
        }));
        r.playToClient(State.TYPE, State.CODEC, (State p, IPayloadContext c) -> c.enqueueWork(() -> {
            // The lookup uses the receiving client's level, so an update for a player not loaded
            // there is dropped.
            Player player = c.player().level().getPlayerByUUID(p.player());
            if (player != null) player.getPersistentData().putBoolean("sgmobs_phase_active", p.active());
        }));
    }
}
