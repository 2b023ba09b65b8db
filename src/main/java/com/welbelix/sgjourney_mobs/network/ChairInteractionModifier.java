/*
 * Carries a client's request to treat a seated block interaction as sneaking. The payload handler
 * registered in register passes each received payload to remember on the server thread, which
 * stores it in PENDING against the player. Server-side interaction code then calls use around the
 * real action, which takes the stored entry out and checks it against the live seat, hand,
 * position and tick. A later payload for the same player replaces the earlier one, and each use
 * call consumes whatever is stored.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.compat.CreateChairSeats;
import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by a seated client before a block interaction to tell the server whether
 * that interaction should be treated as sneaking. The server keeps one pending
 * modifier per player and applies it once, for a matching hand and block
 * position, while the player is still on the same seat and at most 20 ticks
 * after it was received. The shift-key state is overridden only for the
 * duration of the wrapped action and then restored.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public record ChairInteractionModifier(BlockPos position, InteractionHand hand, boolean sneak)
        implements CustomPacketPayload {

    /**
     * Payload id; it must match on both sides for the registrar to route the payload to this codec
     * and handler.
     */
    public static final Type<ChairInteractionModifier> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "chair_interaction_modifier"));

    /**
     * Wire layout is block position, then hand as an enum, then the sneak flag; decode reads the
     * same three fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChairInteractionModifier> CODEC =
            new StreamCodec<>() {
                @Override
                public ChairInteractionModifier decode(RegistryFriendlyByteBuf buffer) {
                    return new ChairInteractionModifier(buffer.readBlockPos(),
                            buffer.readEnum(InteractionHand.class), buffer.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ChairInteractionModifier payload) {
                    buffer.writeBlockPos(payload.position);
                    buffer.writeEnum(payload.hand);
                    buffer.writeBoolean(payload.sneak);
                }
            };

    /**
     * Weak keys let an entry go once its ServerPlayer object is no longer referenced elsewhere,
     * and it holds at most one entry per player. The payload handler writes to it only inside
     * enqueueWork.
     */
    private static final Map<ServerPlayer, Pending> PENDING = new WeakHashMap<>();

    /**
     * Stores an immutable copy of the position so a mutable BlockPos handed in cannot change the
     * stored target later. A null hand fails here rather than in encode's writeEnum.
     */
    public ChairInteractionModifier {
        position = position.immutable();
        hand = Objects.requireNonNull(hand);
    }

    /**
     * True when the player rides a GoauldBenchSeatEntity that uses chair dismount controls, or
     * when CreateChairSeats reports a chair.
     */
    public static boolean isChair(Player player) {
        return (player.getVehicle() instanceof GoauldBenchSeatEntity seat
                && seat.usesChairDismountControls())
                || CreateChairSeats.isChair(player);
    }

    /**
     * Records the vehicle's UUID and the current tick so use can later reject a different seat or
     * a stale entry. When the player is not on a chair, any older entry is dropped instead, so it
     * cannot apply to a later interaction.
     */
    static void remember(ServerPlayer player, ChairInteractionModifier modifier) {
        if (isChair(player)) {
            PENDING.put(player, new Pending(player.getVehicle().getUUID(),
                    modifier, player.tickCount));
        } else {
            PENDING.remove(player);
        }
    }

    /**
     * The entry is removed before any check, so a non-matching call still discards it. Example:
     * stored at tick 100 for the main hand at one position; a main-hand call there at tick 120
     * runs with shift held (difference 20), but at tick 121 it runs unmodified. A stored sneak of
     * false also runs the action unmodified.
     */
    public static <T> T use(ServerPlayer player, InteractionHand hand, BlockPos position,
            Supplier<T> action) {
        Pending pending = PENDING.remove(player);
        if (pending != null && isChair(player)
                && pending.seat.equals(player.getVehicle().getUUID())
                && pending.modifier.hand == hand
                && pending.modifier.position.equals(position)
                && player.tickCount >= pending.tick
                && player.tickCount - pending.tick <= 20
                && pending.modifier.sneak) {
            // The prior shift state is restored in finally, so it comes back even if the action
            // throws.
            boolean before = player.isShiftKeyDown();
            try {
                player.setShiftKeyDown(true);
                return action.get();
            } finally {
                player.setShiftKeyDown(before);
            }
        }
        return action.get();
    }

    /**
     * The seat's UUID, the received payload, and the player's tickCount when it was stored.
     */
    private record Pending(UUID seat, ChairInteractionModifier modifier, int tick) {}

    /**
     * Registers the channel at version "1" as client-to-server only, with the handler deferred to
     * the server thread and ignoring senders that are not a ServerPlayer.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("sgmobs_chair_interaction")
                .versioned("1")
                .playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        remember(player, payload);
                    }
                }));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
