// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.api.contraption.train;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/** Finds where a rail running into a portal block comes out; registered per portal block. */
public interface PortalTrackProvider {
    SimpleRegistry<Block, PortalTrackProvider> REGISTRY = new SimpleRegistry<>();

    /** The exit for a rail face touching the portal, or null when there is none. */
    Exit findExit(ServerLevel level, BlockFace face);

    /** The level of the exit, and the exit rail with the face that points back into its portal. */
    record Exit(ServerLevel level, BlockFace face) {
    }
}
