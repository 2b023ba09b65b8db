// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;

    public ClientPacketListener(Connection connection, GameProfile localGameProfile) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
