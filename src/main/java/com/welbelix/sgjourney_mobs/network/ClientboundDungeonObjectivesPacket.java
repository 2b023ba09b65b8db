/*
 * Server-to-client snapshot of a dungeon objective overlay: visibility, title, screen anchor,
 * offsets, width, three colors, a list of objective lines and a list of block hologram markers.
 * Encoding and decoding are written by hand and must stay in the same field order. On receipt the
 * whole snapshot goes to the client dungeon handler on the main thread.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.client.network.DungeonClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ClientboundDungeonObjectivesPacket(
        boolean visible,
        String title,
        String anchor,
        int offsetX,
        int offsetY,
        int width,
        int titleColor,
        int activeColor,
        int completedColor,
        List<Entry> entries,
        List<Hologram> holograms
) implements CustomPacketPayload {
    public static final Type<ClientboundDungeonObjectivesPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "s2c_dungeon_objectives"));

    /**
     * Wraps the hand-written encode and decode below; changing a field means editing both.
     */
    public static final StreamCodec<ByteBuf, ClientboundDungeonObjectivesPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(buffer, packet),
            ClientboundDungeonObjectivesPacket::decode
    );

    /**
     * Stores immutable copies of both lists; List.copyOf throws on a null list or a null element.
     */
    public ClientboundDungeonObjectivesPacket {
        entries = List.copyOf(entries);
        holograms = List.copyOf(holograms);
    }

    /**
     * Snapshot with visible false, empty text and lists, and fixed default layout and color
     * values.
     */
    public static ClientboundDungeonObjectivesPacket hidden() {
        return new ClientboundDungeonObjectivesPacket(false, "", "top_right", 0, 0,
                180, 0xFFFFFF, 0xFFFFFF, 0x55FF55, List.of(), List.of());
    }

    /**
     * Each list is written as a VarInt count followed by its items. Colors go out as VarInts, so a
     * negative value takes the full five bytes.
     */
    private static void encode(ByteBuf buffer, ClientboundDungeonObjectivesPacket packet) {
        ByteBufCodecs.BOOL.encode(buffer, packet.visible());
        ByteBufCodecs.STRING_UTF8.encode(buffer, packet.title());
        ByteBufCodecs.STRING_UTF8.encode(buffer, packet.anchor());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.offsetX());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.offsetY());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.width());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.titleColor());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.activeColor());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.completedColor());
        ByteBufCodecs.VAR_INT.encode(buffer, packet.entries().size());
        for (Entry entry : packet.entries()) {
            ByteBufCodecs.STRING_UTF8.encode(buffer, entry.text());
            ByteBufCodecs.BOOL.encode(buffer, entry.completed());
        }
        ByteBufCodecs.VAR_INT.encode(buffer, packet.holograms().size());
        for (Hologram hologram : packet.holograms()) {
            ByteBufCodecs.STRING_UTF8.encode(buffer, hologram.dimension());
            // The position is written as a raw eight-byte long rather than a VarInt; decode reads
            // it back with readLong.
            buffer.writeLong(hologram.packedPos());
            ByteBufCodecs.STRING_UTF8.encode(buffer, hologram.blockId());
        }
    }

    private static ClientboundDungeonObjectivesPacket decode(ByteBuf buffer) {
        boolean visible = ByteBufCodecs.BOOL.decode(buffer);
        String title = ByteBufCodecs.STRING_UTF8.decode(buffer);
        String anchor = ByteBufCodecs.STRING_UTF8.decode(buffer);
        int offsetX = ByteBufCodecs.VAR_INT.decode(buffer);
        int offsetY = ByteBufCodecs.VAR_INT.decode(buffer);
        int width = ByteBufCodecs.VAR_INT.decode(buffer);
        int titleColor = ByteBufCodecs.VAR_INT.decode(buffer);
        int activeColor = ByteBufCodecs.VAR_INT.decode(buffer);
        int completedColor = ByteBufCodecs.VAR_INT.decode(buffer);
        int size = ByteBufCodecs.VAR_INT.decode(buffer);
        // Counts outside 0 to 100 abort decoding with an exception. encode has no matching limit,
        // so a snapshot with 101 entries encodes but fails on receipt.
        if (size < 0 || size > 100) throw new IllegalArgumentException("Invalid dungeon objective entry count: " + size);
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so text is read before the completed flag,
            // matching encode.
            entries.add(new Entry(ByteBufCodecs.STRING_UTF8.decode(buffer), ByteBufCodecs.BOOL.decode(buffer)));
        }
        int hologramSize = ByteBufCodecs.VAR_INT.decode(buffer);
        if (hologramSize < 0 || hologramSize > 100) {
            throw new IllegalArgumentException("Invalid dungeon objective hologram count: " + hologramSize);
        }
        List<Hologram> holograms = new ArrayList<>(hologramSize);
        for (int i = 0; i < hologramSize; i++) {
            // Same left-to-right order: dimension, packed position, then block id.
            holograms.add(new Hologram(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    buffer.readLong(),
                    ByteBufCodecs.STRING_UTF8.decode(buffer)));
        }
        return new ClientboundDungeonObjectivesPacket(visible, title, anchor, offsetX, offsetY, width, titleColor, activeColor, completedColor, entries, holograms);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Defers the handler to the client main thread.
     */
    public static void handle(ClientboundDungeonObjectivesPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DungeonClientPayloadHandler.handle(packet));
    }

    /**
     * One objective line and whether it is finished.
     */
    public record Entry(String text, boolean completed) {}

    /**
     * A marker at a packed block position in the named dimension, showing the given block id.
     */
    public record Hologram(String dimension, long packedPos, String blockId) {}
}
