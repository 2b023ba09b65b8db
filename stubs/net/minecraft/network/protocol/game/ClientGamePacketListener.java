// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
