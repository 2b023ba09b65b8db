// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.network.container;

import dan200.computercraft.shared.computer.core.ComputerFamily;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** What the client needs to build a computer menu: the computer's id, family, terminal size and power state. */
public record ComputerContainerData(int id, ComputerFamily family, int width, int height, boolean on) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ComputerContainerData> STREAM_CODEC = StreamCodec.of(
            (buf, data) -> {
                buf.writeVarInt(data.id);
                buf.writeEnum(data.family);
                buf.writeVarInt(data.width);
                buf.writeVarInt(data.height);
                buf.writeBoolean(data.on);
            },
            buf -> new ComputerContainerData(buf.readVarInt(), buf.readEnum(ComputerFamily.class), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
}
