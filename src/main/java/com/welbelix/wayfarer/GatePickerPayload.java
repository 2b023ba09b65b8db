/*
 * Carries the gate-picker exchange of a puddle-jumper DHD menu between client and server. The
 * client sends Request with its open menu id, and the server checks the menu, throttles repeats
 * and answers with Reply, which lists selectable gates within 150 blocks horizontally, the current
 * selection and a status message. The client then sends Select with the menu id, the session token
 * from that Reply and a gate position; the server checks the token, asks the device to link the
 * gate and sends a fresh Reply. Replies reach client code through the receiver installed by
 * clientReply, and every handler runs its work on the main thread via enqueueWork.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.DhdStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class GatePickerPayload {
    /**
     * Caps gate entries both when a Reply is built and when its count is decoded, so neither side
     * builds an unbounded list.
     */
    public static final int MAX_GATES = 1024;
    /**
     * Client-side receiver for decoded replies; it does nothing until clientReply installs one,
     * and it is volatile so the network handler sees the latest receiver.
     */
    private static volatile Consumer<Reply> client = reply -> { };

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        // Every payload id shares the wayfarer namespace and differs only by path.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wayfarer", path));
    }

    public static void clientReply(Consumer<Reply> receiver) { client = receiver; }

    /**
     * Client-to-server request for the gate list; menu is the id of the open container.
     */
    public record Request(int menu) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = GatePickerPayload.type("dhd_gate_choices_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                new StreamCodec<>() {
                    public Request decode(RegistryFriendlyByteBuf buffer) {
                        return new Request(buffer.readVarInt());
                    }
                    public void encode(RegistryFriendlyByteBuf buffer, Request payload) {
                        buffer.writeVarInt(payload.menu);
                    }
                };

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client-to-server choice of a gate; session must match the token of the menu the list was
     * sent for.
     */
    public record Select(int menu, UUID session, BlockPos gate) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Select> TYPE = GatePickerPayload.type("dhd_gate_choice_select");
        public static final StreamCodec<RegistryFriendlyByteBuf, Select> CODEC =
                new StreamCodec<>() {
                    public Select decode(RegistryFriendlyByteBuf buffer) {
                        return new Select(buffer.readVarInt(), buffer.readUUID(), buffer.readBlockPos());
                    }
                    public void encode(RegistryFriendlyByteBuf buffer, Select payload) {
                        buffer.writeVarInt(payload.menu);
                        buffer.writeUUID(payload.session);
                        buffer.writeBlockPos(payload.gate);
                    }
                };

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Entry(BlockPos position, String name, double distance, Vec3 center, float radius, Direction facing) {
        /**
         * Construction enforces the entry limits, so a decoded entry that breaks them throws and
         * fails the packet: name at most 256 chars, finite non-negative distance, finite centre,
         * radius in (0, 100] and horizontal facing.
         */
        public Entry {
            // Stores an immutable position so later changes to a mutable one can't alter the
            // entry.
            position = position.immutable();
            if (name.length() > 256 || !Double.isFinite(distance) || distance < 0
                    || !Double.isFinite(center.x) || !Double.isFinite(center.y) || !Double.isFinite(center.z)
                    || !Float.isFinite(radius) || radius <= 0 || radius > 100
                    || facing.getAxis() == Direction.Axis.Y) {
                throw new IllegalArgumentException("Invalid gate choice");
            }
        }
    }

    public record Reply(int menu, UUID session, ResourceLocation dimension, List<Entry> gates,
            BlockPos selected, String message) implements CustomPacketPayload {
        public Reply {
            // List.copyOf gives an unmodifiable list and rejects null entries; the size limit is
            // then checked on that copy.
            gates = List.copyOf(gates);
            if (gates.size() > MAX_GATES || message.length() > 256)
                throw new IllegalArgumentException("Oversized gate choices");
        }

        public static final CustomPacketPayload.Type<Reply> TYPE = GatePickerPayload.type("dhd_gate_choices_reply");
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC =
                new StreamCodec<>() {
                    public Reply decode(RegistryFriendlyByteBuf buffer) {
                        int menu = buffer.readVarInt();
                        UUID session = buffer.readUUID();
                        ResourceLocation dimension = buffer.readResourceLocation();
                        int count = buffer.readVarInt();
                        // Checked before the loop so a corrupt or oversized count can't drive a
                        // huge read; negative counts are rejected too.
                        if (count < 0 || count > MAX_GATES) throw new IllegalArgumentException("Invalid gate count");
                        List<Entry> gates = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            // The read order must match encode exactly: position, name, distance,
                            // centre x, y, z, radius, then the facing byte.
                            gates.add(new Entry(buffer.readBlockPos(), buffer.readUtf(256),
                                    buffer.readDouble(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                                    buffer.readFloat(), Direction.from3DDataValue(buffer.readUnsignedByte())));
                        }
                        // A boolean flag comes before the optional selected position; false
                        // decodes as null.
                        BlockPos selected = buffer.readBoolean() ? buffer.readBlockPos() : null;
                        return new Reply(menu, session, dimension, gates, selected, buffer.readUtf(256));
                    }
                    public void encode(RegistryFriendlyByteBuf buffer, Reply payload) {
                        buffer.writeVarInt(payload.menu);
                        buffer.writeUUID(payload.session);
                        buffer.writeResourceLocation(payload.dimension);
                        buffer.writeVarInt(payload.gates.size());
                        for (Entry gate : payload.gates) {
                            buffer.writeBlockPos(gate.position);
                            buffer.writeUtf(gate.name, 256);
                            buffer.writeDouble(gate.distance);
                            buffer.writeDouble(gate.center.x);
                            buffer.writeDouble(gate.center.y);
                            buffer.writeDouble(gate.center.z);
                            buffer.writeFloat(gate.radius);
                            // Facing travels as its 3D data value in one byte and is restored with
                            // from3DDataValue.
                            buffer.writeByte(gate.facing.get3DDataValue());
                        }
                        buffer.writeBoolean(payload.selected != null);
                        if (payload.selected != null) buffer.writeBlockPos(payload.selected);
                        buffer.writeUtf(payload.message, 256);
                    }
                };

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    static DhdMenu menu(ServerPlayer player, int id) {
        // Returns null unless the player's open container is this exact DHD menu, of the
        // puddle-jumper style, still usable and backed by a picker device; both handlers stop on
        // null.
        if (!(player.containerMenu instanceof DhdMenu menu) || menu.containerId != id
                || menu.style != DhdStyle.PUDDLE_JUMPER || !menu.stillValid(player)
                || menu.gatePickerDevice() == null) return null;
        return menu;
    }

    static void reply(ServerPlayer player, DhdMenu menu, String message) {
        DhdBlockEntity device = menu.gatePickerDevice();
        List<Entry> gates = new ArrayList<>();
        for (GateBlockEntity gate : device.selectableGates(player)) {
            // Stops at MAX_GATES so the Reply constructor never rejects the list for size.
            if (gates.size() >= MAX_GATES) break;
            double distance = device.horizontalDistance(gate);
            // Lists only gates whose horizontal distance is finite and at most 150 blocks.
            if (Double.isFinite(distance) && distance <= 150) {
                // Radius: supergates get their portal radius scaled by the constant plus 0.35,
                // other gates their portal radius plus 1.0; a plain gate of radius 2.5 yields 3.5.
                gates.add(new Entry(gate.getBlockPos(), gate.getBlockState().getBlock().getDescriptionId(),
                        distance, gate.portalCenter(),
                        (float) (gate.supergate() ? gate.portalRadius() / 0.7254918831393802 + 0.35
                                : gate.portalRadius() + 1.0),
                        gate.getBlockState().getValue(GateBlock.FACING)));
            }
        }
        // The menu's session token goes into the reply so a later Select can be matched to it.
        Reply packet = new Reply(menu.containerId, menu.gatePickerToken,
                player.level().dimension().location(), gates, device.selectedGatePosition(), message);
        // Kept on the menu as the latest list sent to this player.
        menu.gateChoices = packet;
        PacketDistributor.sendToPlayer(player, packet);
    }

    static void request(ServerPlayer player, Request packet) {
        DhdMenu menu = menu(player, packet.menu);
        if (menu == null) return;
        long now = player.server.getTickCount();
        // Requests within 10 server ticks of the last one served are ignored: with the last at
        // tick 100, a request at 105 is dropped and one at 110 is answered.
        if (now - menu.gatePickerRequestAt < 10) return;
        menu.gatePickerRequestAt = now;
        reply(player, menu, "");
    }

    static void select(ServerPlayer player, Select packet) {
        DhdMenu menu = menu(player, packet.menu);
        // A Select whose session token doesn't match is dropped without a reply.
        if (menu == null || !menu.gatePickerToken.equals(packet.session)) return;
        boolean accepted = menu.gatePickerDevice().selectGate(player, packet.gate);
        // A reply goes out whether or not the link succeeded, refreshing the list and showing the
        // outcome.
        reply(player, menu, accepted ? "Gate linked. Highlighted in cyan."
                : "That gate is no longer available. Choose another gate.");
        // Pushes any menu data changed by the selection to the client.
        menu.broadcastChanges();
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registrar version 1 covers all three payloads, and both sides must register the same
        // version.
        PayloadRegistrar r = event.registrar("wayfarer_dhd_gate_picker").versioned("1");
        r.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Server-bound work runs only for a server player.
            if (context.player() instanceof ServerPlayer player) request(player, payload);
        }));
        r.playToServer(Select.TYPE, Select.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) select(player, payload);
        }));
        // Replies are handed to the installed client receiver on the main thread.
        r.playToClient(Reply.TYPE, Reply.CODEC,
                (payload, context) -> context.enqueueWork(() -> client.accept(payload)));
    }

    private GatePickerPayload() { }
}
