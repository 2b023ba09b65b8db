/*
 * An invisible seat entity that lets a player sit on a mess-hall bench part, a Tauri chair or an
 * ancient chair. sit() spawns one on the server and mounts the player. tick() removes it once it
 * has no rider or the block under it stops being a seat. Two synced flags record the chair kind.
 * They are saved to NBT, decide whether chair dismount controls apply, and drive the ancient
 * chair's occupied state.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ancientchair.AncientChairBlock;
import com.welbelix.sgjourney_mobs.ancientchair.AncientChairRegistration;
import com.welbelix.sgjourney_mobs.blocks.decor.GoauldMessHallBenchTableMultiblock;
import com.welbelix.sgjourney_mobs.blocks.decor.GoauldMessHallBenchTablePartBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GoauldBenchSeatEntity extends Entity
{
	/**
	 * Synced so clients also know which chair kind the seat belongs to. The flag is set once, in
	 * sit() or when the seat is loaded.
	 */
	private static final EntityDataAccessor<Boolean> ANCIENT_CHAIR = SynchedEntityData.defineId(GoauldBenchSeatEntity.class, EntityDataSerializers.BOOLEAN);

	public boolean isAncientChairSeat()
	{
		return this.entityData.get(ANCIENT_CHAIR);
	}

	/**
	 * False for bench seats, where neither flag is set.
	 */
	public boolean usesChairDismountControls()
	{
		return this.isTauriChairSeat() || this.isAncientChairSeat();
	}

	private static final EntityDataAccessor<Boolean> TAURI_CHAIR = SynchedEntityData.defineId(GoauldBenchSeatEntity.class, EntityDataSerializers.BOOLEAN);

	public boolean isTauriChairSeat()
	{
		return this.entityData.get(TAURI_CHAIR);
	}

	/**
	 * No gravity and no physics, together with the setDeltaMovement override, keep the seat fixed
	 * where sit() placed it.
	 */
	public GoauldBenchSeatEntity(EntityType<? extends GoauldBenchSeatEntity> type, Level level)
	{
		super(type, level);
		this.setNoGravity(true);
		this.noPhysics = true;
	}

	/**
	 * Default seat height is 0.625 above the bottom of the block.
	 */
	public static InteractionResult sit(Level level, BlockPos benchPos, Direction facing, Player player)
	{
		return sit(level, benchPos, facing, player, 0.625D);
	}

	public static InteractionResult sit(Level level, BlockPos benchPos, Direction facing, Player player, double seatHeight)
	{
		// The client reports success without spawning anything. The seat is created only on the
		// server.
		if(level.isClientSide())
			return InteractionResult.SUCCESS;

		// A player already riding something cannot sit.
		if(!(level instanceof ServerLevel serverLevel) || player.isPassenger())
			return InteractionResult.PASS;

		// A box grown 0.2 around the block catches any seat centred on it. Only seats that have a
		// rider count as occupied, so an empty seat does not block a new sitter.
		AABB seatArea = new AABB(benchPos).inflate(0.2D);
		boolean occupied = !level.getEntitiesOfClass(GoauldBenchSeatEntity.class, seatArea, seat -> !seat.getPassengers().isEmpty()).isEmpty();
		if(occupied)
			return InteractionResult.CONSUME;

		// create may return null, which is treated as a plain pass.
		GoauldBenchSeatEntity seat = ModEntities.GOAULD_BENCH_SEAT.get().create(serverLevel);
		if(seat == null)
			return InteractionResult.PASS;

		// Flags are set before the entity is added, so they are already in place when it first
		// appears.
		seat.entityData.set(TAURI_CHAIR, level.getBlockState(benchPos).is(ModBlocks.TAURI_CHAIR.get()));
		seat.entityData.set(ANCIENT_CHAIR, level.getBlockState(benchPos).is(AncientChairRegistration.CHAIR.get()));
		// Centres the seat on the block. For example, block (10, 64, -3) at the default height
		// gives (10.5, 64.625, -2.5).
		seat.setPos(benchPos.getX() + 0.5D, benchPos.getY() + seatHeight, benchPos.getZ() + 0.5D);
		seat.setYRot(facing.toYRot());

		// If the seat cannot be added or mounted, it is discarded so no riderless seat stays
		// behind.
		if(!serverLevel.addFreshEntity(seat) || !player.startRiding(seat, false))
		{
			seat.discard();
			return InteractionResult.PASS;
		}

		// The ancient chair is marked occupied only after the player is actually riding.
		if(seat.isAncientChairSeat())
			AncientChairBlock.occupied(level, benchPos, true);

		// Turns the player's body and head to the seat's facing.
		player.setYRot(facing.toYRot());
		player.setYHeadRot(facing.toYRot());
		return InteractionResult.CONSUME;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder)
	{
		builder.define(TAURI_CHAIR, false);
		builder.define(ANCIENT_CHAIR, false);
	}

	/**
	 * A missing key reads as false, which turns the seat into a plain bench seat.
	 */
	@Override
	protected void readAdditionalSaveData(CompoundTag tag)
	{
		this.entityData.set(TAURI_CHAIR, tag.getBoolean("TauriChairSeat"));
		this.entityData.set(ANCIENT_CHAIR, tag.getBoolean("AncientChairSeat"));
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag)
	{
		tag.putBoolean("TauriChairSeat", this.isTauriChairSeat());
		tag.putBoolean("AncientChairSeat", this.isAncientChairSeat());
	}

	@Override
	public void tick()
	{
		super.tick();
		// Cancels any movement every tick, on both client and server.
		this.setDeltaMovement(Vec3.ZERO);

		if(this.level().isClientSide())
			return;

		// blockPosition floors the seat's coordinates. At the default height 0.625 that is the
		// seat block itself, but a height of 1 or more would test the block above.
		BlockState state = this.level().getBlockState(this.blockPosition());
		boolean validBench = state.is(ModBlocks.GOAULD_MESS_HALL_BENCH_TABLE_PART.get()) && GoauldMessHallBenchTableMultiblock.isBenchPart(state.getValue(GoauldMessHallBenchTablePartBlock.PART));
		boolean validChair = state.is(ModBlocks.TAURI_CHAIR.get());
		boolean validAncient = state.is(AncientChairRegistration.CHAIR.get());
		// Refreshed every tick from whether a rider is present. When the rider leaves, the chair
		// is marked free before the seat is discarded below.
		if(validAncient)
			AncientChairBlock.occupied(this.level(), this.blockPosition(), !this.getPassengers().isEmpty());

		// Removes the seat once it is empty or the block is no longer any of the three seat kinds.
		if(this.getPassengers().isEmpty() || (!validBench && !validChair && !validAncient))
			this.discard();
	}

	/**
	 * At most one passenger.
	 */
	@Override
	protected boolean canAddPassenger(Entity passenger)
	{
		return this.getPassengers().isEmpty();
	}

	/**
	 * Any requested movement is replaced with zero, so outside forces cannot move the seat.
	 */
	@Override
	public void setDeltaMovement(Vec3 movement)
	{
		super.setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * Not targetable by the crosshair and not pushed by other entities.
	 */
	@Override
	public boolean isPickable()
	{
		return false;
	}

	@Override
	public boolean isPushable()
	{
		return false;
	}
}
