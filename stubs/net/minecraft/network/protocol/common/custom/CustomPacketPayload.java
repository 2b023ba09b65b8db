// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {
    }
}
