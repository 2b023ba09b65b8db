/*
 * Defines an invisible block that fills the gate's opening and gives its iris a physical outline.
 * Each copy reads its column (U minus 4), row (V) and FACING from its state. It then finds the
 * gate block entity at the anchor and turns the iris progress into a thin slab with a central hole
 * that shrinks as progress rises. Shapes are cached per progress phase. A server tick every 100
 * ticks removes the block once a loaded gate has no iris, and replacing the block drops the
 * installed iris.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.povstalec.sgjourney.common.config.CommonIrisConfig;

public final class GateIrisBlock extends Block {
	private static final Map<String, VoxelShape> SHAPES = new ConcurrentHashMap<>();
	private static final Map<String, VoxelShape> FRAME_SHAPES = new ConcurrentHashMap<>();

	/**
	 * Merges the gate structure's shape for this cell with the iris shape; outside the iris cells,
	 * or at progress 0 or less, only the structure shape is returned, uncached.
	 */
	static VoxelShape withFrame(int progress, int u, int v, Direction facing) {
		VoxelShape base = GateStructure.shape(u, v, facing);
		if (progress <= 0 || u < -2 || u > 2 || v < 1 || v > 6)
			return base;
		String key = ((progress + 3) / 4) + ":" + u + ":" + v + ":" + facing;
		return FRAME_SHAPES.computeIfAbsent(key, ignored -> Shapes.or(base,
				shape(progress, u, v, facing)).optimize());
	}

	public GateIrisBlock(BlockBehaviour.Properties props) {
		super(props);
		// U of 4 maps to u = 0, the centre column, and V of 0 lies below the iris rows, so the
		// default state has no iris shape.
		registerDefaultState(stateDefinition.any()
				.setValue(GatePartBlock.FACING, Direction.NORTH)
				.setValue(GatePartBlock.U, 4)
				.setValue(GatePartBlock.V, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(GatePartBlock.FACING, GatePartBlock.U, GatePartBlock.V);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shape(state, level, pos);
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
			CollisionContext context) {
		// Creative and spectator players pass through only when the iris config allows it; every
		// other context collides with the iris shape.
		if ((context instanceof EntityCollisionContext ec
				&& ec.getEntity() instanceof Player player
				&& (player.isCreative() || player.isSpectator()))
				&& CommonIrisConfig.creative_ignores_iris.get())
			return Shapes.empty();
		return shape(state, level, pos);
	}

	private static VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos) {
		BlockPos owner = GatePartBlock.anchor(pos, state);
		// The block entity is read only when the anchor's chunk is loaded. Without a loaded gate,
		// progress falls back to 58, the fully closed value, so the opening stays blocked.
		BlockEntity root = level instanceof Level world && !world.hasChunkAt(owner)
				? null : level.getBlockEntity(owner);
		int progress = root instanceof GateBlockEntity gate ? (int) gate.irisInfo().getIrisProgress() : 58;
		return shape(progress, state.getValue(GatePartBlock.U) - 4,
				state.getValue(GatePartBlock.V), state.getValue(GatePartBlock.FACING));
	}

	public static VoxelShape shape(int progress, int u, int v, Direction facing) {
		if (progress <= 0 || u < -2 || u > 2 || v < 1 || v > 6)
			return Shapes.empty();
		// Phase rounds progress up to steps of 4: progress 1 to 4 is phase 1, and 57 or 58 is
		// phase 15, which keeps the caches small.
		int phase = (progress + 3) / 4;
		String key = phase + ":" + u + ":" + v + ":" + facing;
		return SHAPES.computeIfAbsent(key, ignored -> {
			// Phase 15 gives 60, capped at 58, so the hole radius is 0; phase 1 leaves 54/58 of
			// RADIUS open.
			double hole = GateIris.RADIUS * (1.0 - Math.min(58, phase * 4) / 58.0);
			VoxelShape shape = Shapes.empty();
			for (int row = 0; row < 8; row++) {
				double y0 = v + row / 8.0 - GateTransitMath.CENTER_Y;
				double y1 = y0 + 0.125;
				// The outer edge uses the strip's nearest distance to the centre (0 if it
				// straddles it), so the strip reaches the disc's widest point at that height.
				double near = y0 <= 0 && y1 >= 0 ? 0 : Math.min(Math.abs(y0), Math.abs(y1));
				double outer = 2.67625;
				double edge = Math.sqrt(Math.max(0, outer * outer - near * near));
				if (near > outer)
					continue;
				double far = Math.max(Math.abs(y0), Math.abs(y1));
				// The hole uses the farthest distance, so the gap is its narrowest within the
				// strip; it is 0 once far reaches the hole radius.
				double gap = far >= hole ? 0 : Math.sqrt(hole * hole - far * far);
				for (int side = -1; side <= 1; side += 2) {
					// The left piece spans -edge to -gap and the right piece spans gap to edge.
					// Both are shifted by -u + 0.5 so column u spans 0 to 1, then clipped; for
					// example, u = 1 with edge 2.5 gives a right end of 2.0, clipped to 1.
					double x0 = Math.max(0, (side < 0 ? -edge : gap) - u + 0.5);
					double x1 = Math.min(1, (side < 0 ? -gap : edge) - u + 0.5);
					if (x1 <= x0)
						continue;
					double center = 0.46875;
					double z0 = center - 1 / 64.0;
					double z1 = center + 1 / 64.0;
					double a = row / 8.0;
					double b = (row + 1) / 8.0;
					// NORTH is the unrotated layout; the other facings mirror or swap the x and z
					// bounds to turn the 1/32-thick slab with the gate.
					VoxelShape strip = switch (facing) {
						case SOUTH -> Shapes.box(1 - x1, a, 1 - z1, 1 - x0, b, 1 - z0);
						case EAST -> Shapes.box(1 - z1, a, x0, 1 - z0, b, x1);
						case WEST -> Shapes.box(z0, a, 1 - x1, z1, b, 1 - x0);
						default -> Shapes.box(x0, a, z0, x1, b, z1);
					};
					shape = Shapes.or(shape, strip);
				}
			}
			return shape.optimize();
		});
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		if (!level.isClientSide)
			level.scheduleTick(pos, this, 100);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		BlockPos root = GatePartBlock.anchor(pos, state);
		// An unloaded anchor chunk keeps the block and reschedules; a loaded anchor without a gate
		// or an iris removes it, which ends the polling.
		if (level.hasChunkAt(root)
				&& (!(level.getBlockEntity(root) instanceof GateBlockEntity gate)
						|| !gate.irisInfo().hasIris())) {
			level.removeBlock(pos, false);
			return;
		}
		level.scheduleTick(pos, this, 100);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
		// Drops the iris only on a real server-side replacement that is not a relocation move. The
		// removal in tick never drops, because it only happens when no iris is installed.
		if (!state.is(next.getBlock()) && !level.isClientSide
				&& !GateAssemblyRelocation.moving(level, pos)
				&& level.getBlockEntity(GatePartBlock.anchor(pos, state))
						instanceof GateBlockEntity gate && gate.irisInfo().hasIris())
			gate.irisInfo().drop();
		super.onRemove(state, level, pos, next, moved);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return GateAssemblyRelocation.rotate(state, rotation);
	}
}
