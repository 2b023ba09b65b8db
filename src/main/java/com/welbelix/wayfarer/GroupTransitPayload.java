/*
 * Sends one dimension's batch of entity poses from server to client, each carrying network id,
 * UUID, position, yaw, pitch and velocity. The codec and the constructor both limit a batch to 1
 * to 64 states, and each State rejects non-finite values, so malformed packets fail while
 * decoding. Received packets run on the client's work queue through a handler installed with
 * setClientHandler.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GroupTransitPayload(ResourceLocation dimension, List<State> states)
        implements CustomPacketPayload {
    public static final Type<GroupTransitPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("wayfarer", "group_transit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GroupTransitPayload> CODEC =
            new StreamCodec<>() {
        public GroupTransitPayload decode(RegistryFriendlyByteBuf b) {
            ResourceLocation dimension = b.readResourceLocation();
            int count = b.readVarInt();
            // The count is checked before any state is read, so a bad count fails without
            // allocating.
            if (count < 1 || count > 64) throw new IllegalArgumentException("Group size");
            List<State> states = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Read order must match encode: id, UUID, position x y z, yaw, pitch, velocity x y
                // z.
                states.add(new State(b.readVarInt(), b.readUUID(),
                        new GateTransitMath.Point(b.readDouble(), b.readDouble(), b.readDouble()),
                        b.readFloat(), b.readFloat(),
                        new GateTransitMath.Point(b.readDouble(), b.readDouble(), b.readDouble())));
            }
            return new GroupTransitPayload(dimension, states);
        }
        public void encode(RegistryFriendlyByteBuf b, GroupTransitPayload p) {
            b.writeResourceLocation(p.dimension); b.writeVarInt(p.states.size());
            for (State s : p.states) {
                b.writeVarInt(s.id); b.writeUUID(s.uuid);
                b.writeDouble(s.position.x()); b.writeDouble(s.position.y()); b.writeDouble(s.position.z());
                b.writeFloat(s.yaw); b.writeFloat(s.pitch);
                b.writeDouble(s.velocity.x()); b.writeDouble(s.velocity.y()); b.writeDouble(s.velocity.z());
            }
        }
    };
    /**
     * No-op until a client handler is set; volatile makes a handler set on one thread visible
     * where packets run.
     */
    private static volatile Consumer<GroupTransitPayload> clientHandler = p -> {};
    public GroupTransitPayload(ResourceLocation dimension, List<State> states) {
        // Copies first so later changes to the caller's list cannot bypass the size check.
        states = List.copyOf(states);
        if (states.isEmpty() || states.size() > 64) throw new IllegalArgumentException("Group size");
        this.dimension = dimension; this.states = states;
    }
    public static void setClientHandler(Consumer<GroupTransitPayload> handler) { clientHandler = handler; }
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("wayfarer_group_transit").versioned("1").playToClient(TYPE, CODEC, (GroupTransitPayload packet, IPayloadContext c) ->
                c.enqueueWork(() -> clientHandler.accept(packet)));
    }
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public record State(int id, UUID uuid, GateTransitMath.Point position, float yaw, float pitch,
                        GateTransitMath.Point velocity) {
        /**
         * NaN or infinite values in a decoded or built state throw, rejecting the whole packet.
         */
        public State {
            if (!position.finite() || !velocity.finite() || !Float.isFinite(yaw) || !Float.isFinite(pitch))
                throw new IllegalArgumentException("Invalid group pose");
        }
    }
}
