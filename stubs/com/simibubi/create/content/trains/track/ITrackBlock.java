// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.track;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A block trains run on. */
public interface ITrackBlock {
    /** The track's axis as a unit vector, and whether it runs with or against the given look. */
    Pair<Vec3, Direction.AxisDirection> getNearestTrackAxis(BlockGetter level, BlockPos pos, BlockState state, Vec3 lookVec);
}
