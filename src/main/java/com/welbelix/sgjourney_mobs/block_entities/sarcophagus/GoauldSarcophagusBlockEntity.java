/*
 * Runs a multi-block healing bed whose state lives in the block entity at this position, with the
 * middle and head parts found through GoauldSarcophagusMultiblock from this position and FACING.
 * On the server, interact opens the lid, closes it on a sneaking click, or, on a plain click with
 * the lid open, starts a treatment that pins the player inside. serverTick then counts the
 * treatment down, healing at intervals, and finishTreatment or cancelTreatment ends it and reopens
 * the lid. On the client, clientTick eases a lid value toward the OPEN property, and
 * getAnimationProgress interpolates it between ticks.
 */
package com.welbelix.sgjourney_mobs.block_entities.sarcophagus;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusBlock;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusMultiblock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GoauldSarcophagusBlockEntity extends BlockEntity {
	/**
	 * Treatment length in server ticks. With HEAL_INTERVAL at 10, the countdown hits a multiple of
	 * 10 at 190, 180 and so on down to 0, giving 20 one-point heals before the final full heal.
	 */
	private static final int TREATMENT_TICKS = 200;
	private static final int HEAL_INTERVAL = 10;

	/**
	 * Set on the first server tick so that the missing-part repair runs only once for this block
	 * entity instance.
	 */
	private boolean checkedStructure;
	private boolean dismantling;
	/**
	 * UUID of the player being treated; null means idle, and isTreating, interact, serverTick and
	 * removeStructure all branch on it.
	 */
	private UUID patientId;
	private int treatmentTicks;
	/**
	 * Lid position from 0 to 1, advanced only by clientTick; the previous tick's value is kept
	 * beside it so partial ticks can be interpolated.
	 */
	private float animationProgress;
	private float previousAnimationProgress;

	public GoauldSarcophagusBlockEntity(BlockPos pos, BlockState blockState) {
		super(ModBlockEntities.GOAULD_SARCOPHAGUS.get(), pos, blockState);
	}

	/**
	 * Moves progress by at most 0.065 per tick toward 1 when OPEN and toward 0 when closed,
	 * clamping so it never overshoots. A full swing takes 16 ticks: 15 steps reach 0.975 and the
	 * 16th clamps to 1.
	 */
	public static void clientTick(Level level, BlockPos pos, BlockState state, GoauldSarcophagusBlockEntity blockEntity) {
		blockEntity.previousAnimationProgress = blockEntity.animationProgress;
		float target = state.getValue(GoauldSarcophagusBlock.OPEN) ? 1.0F : 0.0F;
		float speed = 0.065F;

		if (blockEntity.animationProgress < target)
			blockEntity.animationProgress = Math.min(target, blockEntity.animationProgress + speed);
		else if (blockEntity.animationProgress > target)
			blockEntity.animationProgress = Math.max(target, blockEntity.animationProgress - speed);
	}

	public float getAnimationProgress(float partialTick) {
		// Example: previous 0.2, current 0.4 and partialTick 0.5 give 0.3, which smoothstep turns
		// into 0.09 * 2.4 = 0.216.
		float value = previousAnimationProgress + (animationProgress - previousAnimationProgress) * partialTick;
		// Smoothstep easing of the interpolated progress
		return value * value * (3.0F - 2.0F * value);
	}

	public boolean isTreating() {
		return patientId != null;
	}

	/**
	 * Returns early when idle. If the patient is offline or dead, it cancels without moving
	 * anyone, which resets the state and reopens the lid.
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, GoauldSarcophagusBlockEntity blockEntity) {
		if (!blockEntity.checkedStructure) {
			blockEntity.checkedStructure = true;
			// Runs before the idle check, so even an unused bed gets its middle and head parts
			// restored with its current facing and lid state.
			GoauldSarcophagusMultiblock.repairMissingParts(level, pos,
					state.getValue(GoauldSarcophagusBlock.FACING), state.getValue(GoauldSarcophagusBlock.OPEN));
		}

		if (blockEntity.patientId == null || !(level instanceof ServerLevel serverLevel))
			return;

		ServerPlayer patient = serverLevel.getServer().getPlayerList().getPlayer(blockEntity.patientId);

		if (patient == null || !patient.isAlive()) {
			blockEntity.cancelTreatment(null);
			return;
		}

		// Re-pinning on every tick keeps the player lying in the middle block, facing along
		// FACING, with motion and fall distance reset.
		blockEntity.holdPatient(patient);
		blockEntity.treatmentTicks--;

		// Checked after the decrement, so the last tick at 0 heals once more just before
		// finishTreatment.
		if (blockEntity.treatmentTicks % HEAL_INTERVAL == 0) {
			patient.heal(1.0F);
			patient.clearFire();
		}

		if (blockEntity.treatmentTicks <= 0)
			blockEntity.finishTreatment(patient);
	}

	/**
	 * Server-only click handling, in this order: refuse while a treatment runs, open a closed lid,
	 * close an open lid on sneak, and otherwise start treating the clicking server player.
	 */
	public void interact(Player player) {
		if (level == null || level.isClientSide())
			return;

		if (patientId != null) {
			player.displayClientMessage(Component.translatable("message.sgjourney_mobs.goauld_sarcophagus.in_use"), true);
			return;
		}

		boolean open = getBlockState().getValue(GoauldSarcophagusBlock.OPEN);

		if (!open) {
			setOpen(true);
			return;
		}

		if (player.isShiftKeyDown()) {
			setOpen(false);
			return;
		}

		if (player instanceof ServerPlayer serverPlayer)
			beginTreatment(serverPlayer);
	}

	/**
	 * The player is teleported in before the lid closes, so they are already inside when the parts
	 * switch to closed.
	 */
	private void beginTreatment(ServerPlayer patient) {
		patientId = patient.getUUID();
		treatmentTicks = TREATMENT_TICKS;
		holdPatient(patient);
		setOpen(false);
		setChanged();
		patient.displayClientMessage(Component.translatable("message.sgjourney_mobs.goauld_sarcophagus.treatment_started"), true);
	}

	private void holdPatient(ServerPlayer patient) {
		Direction facing = getBlockState().getValue(GoauldSarcophagusBlock.FACING);
		BlockPos middle = GoauldSarcophagusMultiblock.middlePos(worldPosition, facing);

		double x = middle.getX() + 0.5D;
		double y = middle.getY() + 0.16D;
		double z = middle.getZ() + 0.5D;

		patient.teleportTo(x, y, z);
		patient.setDeltaMovement(0, 0, 0);
		patient.setYRot(facing.toYRot());
		patient.setXRot(0);
		patient.yBodyRot = facing.toYRot();
		patient.yHeadRot = facing.toYRot();
		patient.setPose(Pose.SLEEPING);
		patient.fallDistance = 0;
	}

	/**
	 * Restores full health no matter how many periodic heals remain. It stands the player up and
	 * moves them beside the bed before clearing the state and reopening the lid.
	 */
	private void finishTreatment(ServerPlayer patient) {
		patient.heal(patient.getMaxHealth());
		patient.clearFire();
		patient.setPose(Pose.STANDING);
		releasePatient(patient);
		patient.displayClientMessage(Component.translatable("message.sgjourney_mobs.goauld_sarcophagus.treatment_complete"), true);
		patientId = null;
		treatmentTicks = 0;
		setOpen(true);
		setChanged();
	}

	/**
	 * serverTick passes null when the patient cannot be found; in that case only the state reset
	 * and lid reopening happen.
	 */
	private void cancelTreatment(ServerPlayer patient) {
		if (patient != null) {
			patient.setPose(Pose.STANDING);
			releasePatient(patient);
		}

		patientId = null;
		treatmentTicks = 0;
		setOpen(true);
		setChanged();
	}

	/**
	 * Places the player one block clockwise of the middle block relative to FACING; for example,
	 * facing north puts them on the east side.
	 */
	private void releasePatient(ServerPlayer patient) {
		Direction facing = getBlockState().getValue(GoauldSarcophagusBlock.FACING);
		Direction side = facing.getClockWise();
		BlockPos middle = GoauldSarcophagusMultiblock.middlePos(worldPosition, facing);
		BlockPos release = middle.relative(side);
		patient.teleportTo(release.getX() + 0.5D, release.getY() + 0.1D, release.getZ() + 0.5D);
	}

	/**
	 * Pushes the OPEN value to the parts through syncOpenState, then plays a piston sound: extend
	 * at pitch 0.7 when opening and contract at 0.6 when closing.
	 */
	private void setOpen(boolean open) {
		if (level == null)
			return;

		Direction facing = getBlockState().getValue(GoauldSarcophagusBlock.FACING);
		GoauldSarcophagusMultiblock.syncOpenState(level, worldPosition, facing, open);
		level.playSound(null, worldPosition, open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
				SoundSource.BLOCKS, 0.85F, open ? 0.7F : 0.6F);
	}

	public boolean isDismantling() {
		return dismantling;
	}

	/**
	 * The dismantling flag makes every call after the first do nothing. The first call releases
	 * any online patient and clears the treatment, then sets the middle and head positions to air,
	 * but only where they still hold sarcophagus blocks.
	 */
	public void removeStructure() {
		if (level == null || level.isClientSide() || dismantling)
			return;

		dismantling = true;

		if (patientId != null && level instanceof ServerLevel serverLevel) {
			ServerPlayer patient = serverLevel.getServer().getPlayerList().getPlayer(patientId);

			if (patient != null) {
				patient.setPose(Pose.STANDING);
				releasePatient(patient);
			}

			patientId = null;
			treatmentTicks = 0;
		}

		Direction facing = getBlockState().getValue(GoauldSarcophagusBlock.FACING);

		for (BlockPos pos : new BlockPos[]{
				GoauldSarcophagusMultiblock.middlePos(worldPosition, facing),
				GoauldSarcophagusMultiblock.headPos(worldPosition, facing)
		})
			if (GoauldSarcophagusMultiblock.isSarcophagusBlock(level.getBlockState(pos)))
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}
}
