// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

// No client is attached: vanilla packets sent here are dropped.
public class ServerGamePacketListenerImpl implements ICommonPacketListener {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    // The game resyncs its last known client position here; nothing is tracked without a client.
    public void resetPosition() {
    }
}
