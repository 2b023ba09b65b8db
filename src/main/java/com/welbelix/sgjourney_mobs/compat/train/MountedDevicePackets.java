/*
 * Registers the mounted-device payloads and their byte layouts on one versioned channel. Sync and
 * Prepare go from server to client, and Ready and Request go from client to server. Every handler
 * defers its work to the main thread through enqueueWork before calling into the shared device
 * logic. Prepare nests a full Sync after its token, and Ready carries only a token UUID of the
 * same kind.
 */
package com.welbelix.sgjourney_mobs.compat.train;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class MountedDevicePackets {
    private MountedDevicePackets() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string is checked between client and server at connection, so any change to
        // a codec's field order or types below needs a new value here.
        PayloadRegistrar r = event.registrar("sgmobs_mounted_devices").versioned("2");
        r.playToClient(Sync.TYPE, Sync.CODEC, (p, c) ->
            c.enqueueWork(() -> MountedControlDevices.receive(c.player().level(), p)));
        r.playToClient(Prepare.TYPE, Prepare.CODEC, (p, c) -> {
            c.enqueueWork(() -> MountedControlDevices.prepare(c.player().level(), p));
        });
        // The server-bound handlers act only when the sender is a ServerPlayer, and quietly drop
        // the payload otherwise.
        r.playToServer(Ready.TYPE, Ready.CODEC, (p, c) -> {
            c.enqueueWork(() -> {
                var current = c.player();
                if (current instanceof ServerPlayer player) MountedControlDevices.ready(player, p);
            });
        });
        r.playToServer(Request.TYPE, Request.CODEC, (p, c) -> {
            c.enqueueWork(() -> {
                var current = c.player();
                if (current instanceof ServerPlayer player) MountedControlDevices.request(player, p);
            });
        });
    }

    /**
     * Carries one device's full state for one entity: its dimension, network id and UUID, the plot
     * base, the local position, an integer state, NBT data, and a removal flag.
     */
    public record Sync(ResourceLocation dimension, int entityId, UUID entity, BlockPos base,
        BlockPos local, int state, CompoundTag data, boolean removed) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "mounted_device_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC =
            new StreamCodec<>() {
                // Fields must be read in exactly the order encode writes them; the dimension, both
                // ids, both positions, state, NBT and flag all follow that one order.
                public Sync decode(RegistryFriendlyByteBuf b) {
                    return new Sync(b.readResourceLocation(), b.readVarInt(), b.readUUID(),
                        b.readBlockPos(), b.readBlockPos(), b.readVarInt(), b.readNbt(),
                        b.readBoolean());
                }
                public void encode(RegistryFriendlyByteBuf b, Sync p) {
                    b.writeResourceLocation(p.dimension); b.writeVarInt(p.entityId); b.writeUUID(p.entity);
                    b.writeBlockPos(p.base); b.writeBlockPos(p.local); b.writeVarInt(p.state);
                    b.writeNbt(p.data); b.writeBoolean(p.removed);
                }
            };
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Names a device owner by both network id and UUID.
     */
    public record Request(int entityId, UUID entity) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "mounted_device_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
            new StreamCodec<>() {
                public Request decode(RegistryFriendlyByteBuf b) {
                    return new Request(b.readVarInt(), b.readUUID());
                }
                public void encode(RegistryFriendlyByteBuf b, Request p) {
                    b.writeVarInt(p.entityId); b.writeUUID(p.entity);
                }
            };
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Prepare(UUID token, Sync device)
        implements CustomPacketPayload {
        public static final Type<Prepare> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "mounted_device_prepare"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Prepare> CODEC =
            new StreamCodec<>() {
                public Prepare decode(RegistryFriendlyByteBuf b) {
                    // The token is read first and then the nested Sync, mirroring encode; Sync's
                    // codec is reused here so the two layouts cannot drift apart.
                    return new Prepare(b.readUUID(), Sync.CODEC.decode(b));
                }
                public void encode(RegistryFriendlyByteBuf b, Prepare p) {
                    b.writeUUID(p.token); Sync.CODEC.encode(b, p.device);
                }
            };
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Holds nothing but the token, written as a single UUID.
     */
    public record Ready(UUID token) implements CustomPacketPayload {
        public static final Type<Ready> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs", "mounted_device_ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ready> CODEC =
            new StreamCodec<>() {
                public Ready decode(RegistryFriendlyByteBuf b) { return new Ready(b.readUUID()); }
                public void encode(RegistryFriendlyByteBuf b, Ready p) { b.writeUUID(p.token); }
            };
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
