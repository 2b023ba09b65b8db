/*
 * Defines the two payloads that carry the display between server and client, and registers them on
 * a NeoForge channel. Frame goes to the client: send packs each int pixel into three bytes, and
 * the client handler passes the frame to whatever receiver the client installed. Touch goes to the
 * server: its handler checks the sender's open menu, then turns the touch into a `display_touch`
 * event on that menu's computer. Both handlers run their work through enqueueWork rather than
 * directly on the network thread. Nothing is registered when ComputerBootstrap.enabled() is false.
 */
package com.welbelix.sgjourney_mobs.computer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Network plumbing for the display: a versioned payload stream on this mod's
    own channel, registered only when ComputerBootstrap is enabled. */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class ComputerPackets {
    private static ResourceLocation id(String s) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", s);
    }

    /** Client-set handler for incoming frames. */
    public static java.util.function.Consumer<Frame> receiver = f -> {};

    /** Full 256×256×24-bit frame. */
    public record Frame(int menu, boolean display, byte[] rgb) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(id("computer_display"));
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = new StreamCodec<>() {
            @Override public Frame decode(FriendlyByteBuf b) {
                // The 256*256*3 = 196608 limit caps the byte array accepted on decode. The length
                // prefix comes from writeByteArray on the encode side.
                return new Frame(b.readVarInt(), b.readBoolean(), b.readByteArray(256 * 256 * 3));
            }
            @Override public void encode(FriendlyByteBuf b, Frame f) {
                b.writeVarInt(f.menu);
                b.writeBoolean(f.display);
                b.writeByteArray(f.rgb);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Touch(int menu, int x, int y, int button) implements CustomPacketPayload {
        public static final Type<Touch> TYPE = new Type<>(id("computer_touch"));
        public static final StreamCodec<FriendlyByteBuf, Touch> CODEC = new StreamCodec<>() {
            @Override public Touch decode(FriendlyByteBuf b) {
                // Each coordinate and the button travel as one unsigned byte, 0 to 255, which
                // covers the zero-based 256-pixel range.
                return new Touch(b.readVarInt(), b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte());
            }
            @Override public void encode(FriendlyByteBuf b, Touch t) {
                b.writeVarInt(t.menu);
                // writeByte keeps only the low 8 bits, so values outside 0..255 wrap when encoded.
                b.writeByte(t.x);
                b.writeByte(t.y);
                b.writeByte(t.button);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        if (!ComputerBootstrap.enabled()) return;
        PayloadRegistrar r = e.registrar("sgmobs_computer").versioned("1");
        r.playToClient(Frame.TYPE, Frame.CODEC, (payload, context) ->
            context.enqueueWork(() -> receiver.accept(payload)));
        r.playToServer(Touch.TYPE, Touch.CODEC, (touch, context) ->
            context.enqueueWork(() -> {
                // Only touches from the player actually holding an open menu
                // of this block are forwarded.
                if (touch.button >= 3) return;
                var current = context.player().containerMenu;
                // The containerId match ties the touch to the menu the player has open now, not to
                // one already closed, and stillValid also has to pass.
                if (current instanceof GoauldComputer.Menu m
                    && m.containerId == touch.menu && m.stillValid(context.player())) {
                    // Zero-based values become 1-based for Lua. A touch at (0, 255) with button 1
                    // queues display_touch 1, 256, 2.
                    m.getComputer().queueEvent("display_touch",
                        new Object[]{touch.x + 1, touch.y + 1, touch.button + 1});
                }
            }));
    }

    /** Snapshot the device's display state out to one player. */
    public static void send(net.minecraft.server.level.ServerPlayer p, int menu, boolean display, int[] pixels) {
        // The array is sized for a full frame. Each pixel becomes R, G, B bytes in that order, and
        // the casts drop the higher bits; 0x12AB34 yields 0x12, 0xAB, 0x34.
        byte[] rgb = new byte[256 * 256 * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        // Only this one player receives the frame.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Frame(menu, display, rgb));
    }
}
