// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.List;

public class ComponentSerialization {
    // A compact binary form of this stand-in's components: text or key, fallback, typed arguments, formats, click, siblings.
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(ByteBuf buf) {
            // The game's codec carries a component as an NBT tag built from its serialization
            // codec, so bytes from this layout and the game's cannot be read by the other.
            boolean translatable = buf.readBoolean();
            String textOrKey = FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE / 4);
            String fallback = buf.readBoolean() ? FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE / 4) : null;
            Object[] args = new Object[FriendlyByteBuf.readVarInt(buf)];
            for (int i = 0; i < args.length; i++) {
                args[i] = switch (buf.readByte()) {
                    case 0 -> decode(buf);
                    case 2 -> buf.readInt();
                    case 3 -> buf.readLong();
                    case 4 -> buf.readDouble();
                    case 5 -> buf.readFloat();
                    case 6 -> buf.readBoolean();
                    default -> FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE / 4);
                };
            }
            MutableComponent c = translatable ? new MutableComponent(null, textOrKey, fallback, args) : Component.literal(textOrKey);
            List<ChatFormatting> formats = new ArrayList<>();
            ChatFormatting[] all = ChatFormatting.class.getEnumConstants();
            for (int i = FriendlyByteBuf.readVarInt(buf); i > 0; i--) formats.add(all[FriendlyByteBuf.readVarInt(buf)]);
            ClickEvent click = buf.readBoolean() ? new ClickEvent(ClickEvent.Action.values()[FriendlyByteBuf.readVarInt(buf)],
                    FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE / 4)) : null;
            c.setStyle(new Style(List.copyOf(formats), click));
            for (int i = FriendlyByteBuf.readVarInt(buf); i > 0; i--) c.append(decode(buf));
            return c;
        }

        @Override
        public void encode(ByteBuf buf, Component value) {
            // A Component that is not a MutableComponent is sent as a literal of its getString(),
            // so its style and siblings are dropped, whereas the game's codec keeps them.
            MutableComponent c = value instanceof MutableComponent m ? m : Component.literal(value.getString());
            buf.writeBoolean(c.getKey() != null);
            FriendlyByteBuf.writeUtf(buf, c.getKey() != null ? c.getKey() : c.getText(), Integer.MAX_VALUE / 4);
            buf.writeBoolean(c.getFallback() != null);
            if (c.getFallback() != null) FriendlyByteBuf.writeUtf(buf, c.getFallback(), Integer.MAX_VALUE / 4);
            FriendlyByteBuf.writeVarInt(buf, c.getArgs().length);
            for (Object arg : c.getArgs()) {
                switch (arg) {
                    case Component a -> encode(buf.writeByte(0), a);
                    case Integer n -> buf.writeByte(2).writeInt(n);
                    case Long n -> buf.writeByte(3).writeLong(n);
                    case Double n -> buf.writeByte(4).writeDouble(n);
                    case Float n -> buf.writeByte(5).writeFloat(n);
                    case Boolean b -> buf.writeByte(6).writeBoolean(b);
                    case null, default -> FriendlyByteBuf.writeUtf(buf.writeByte(1), String.valueOf(arg), Integer.MAX_VALUE / 4);
                }
            }
            FriendlyByteBuf.writeVarInt(buf, c.getStyle().formats().size());
            for (ChatFormatting f : c.getStyle().formats()) FriendlyByteBuf.writeVarInt(buf, f.ordinal());
            ClickEvent click = c.getStyle().clickEvent();
            buf.writeBoolean(click != null);
            if (click != null) {
                FriendlyByteBuf.writeVarInt(buf, click.action().ordinal());
                FriendlyByteBuf.writeUtf(buf, click.value(), Integer.MAX_VALUE / 4);
            }
            FriendlyByteBuf.writeVarInt(buf, c.getSiblings().size());
            for (Component sibling : c.getSiblings()) encode(buf, sibling);
        }
    };
}
