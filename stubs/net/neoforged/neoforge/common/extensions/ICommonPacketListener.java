// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.common.extensions;

// Implemented by the server's packet listener (ServerPlayer.connection) for NetworkRegistry.hasChannel.
public interface ICommonPacketListener {
}
