// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

// No network: packets sent over a connection go nowhere.
public class Connection {
    public void send(Packet<?> packet) {
    }
}
