/*
 * Makes sleeping entities face the way a Goa'uld sarcophagus faces by taking over
 * getBedOrientation. The sleeping position is checked first, then the entity's own column from one
 * block below to one above, then its four horizontal neighbours, and the first sarcophagus or
 * sarcophagus part found supplies the direction. If none is found, the hook returns without a
 * value and the normal bed orientation is used.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusBlock;
import com.welbelix.sgjourney_mobs.blocks.sarcophagus.GoauldSarcophagusPartBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntitySarcophagusSleepMixin
{
	@Inject(method = "getBedOrientation", at = @At("HEAD"), cancellable = true)
	private void sgjourneyMobs$useSarcophagusSleepDirection(CallbackInfoReturnable<Direction> callbackInfo)
	{
		LivingEntity entity = (LivingEntity) (Object) this;
		// Entities that are not sleeping always keep the normal orientation.
		if(entity.getPose() != Pose.SLEEPING)
			return;
		
		// An empty sleeping position becomes null, which skips straight to the nearby search.
		BlockPos sleepPosition = entity.getSleepingPos().orElse(null);
		if(sleepPosition != null)
		{
			Direction direction = sarcophagusFacing(entity.level().getBlockState(sleepPosition));
			if(direction != null)
			{
				callbackInfo.setReturnValue(direction);
				return;
			}
		}
		
		// The sleeping position may not hold the sarcophagus; fall back to the blocks
		// above, below and beside the entity.
		BlockPos center = entity.blockPosition();
		// y runs -1, 0, 1, so a sarcophagus under the entity wins over one in the entity's own
		// block.
		for(int y = -1; y <= 1; y++)
		{
			Direction direction = sarcophagusFacing(entity.level().getBlockState(center.offset(0, y, 0)));
			if(direction != null)
			{
				callbackInfo.setReturnValue(direction);
				return;
			}
		}
		
		for(Direction horizontal : Direction.Plane.HORIZONTAL)
		{
			BlockPos neighbour = center.relative(horizontal);
			Direction direction = sarcophagusFacing(entity.level().getBlockState(neighbour));
			if(direction != null)
			{
				callbackInfo.setReturnValue(direction);
				return;
			}
		}
	}
	
	/**
	 * Returns the FACING value of a sarcophagus block or part block, or null for any other block
	 * or for a state that lacks that property; each block class is read through its own FACING
	 * constant.
	 */
	private static Direction sarcophagusFacing(BlockState state)
	{
		if(state.getBlock() instanceof GoauldSarcophagusBlock && state.hasProperty(GoauldSarcophagusBlock.FACING))
			return state.getValue(GoauldSarcophagusBlock.FACING);
		if(state.getBlock() instanceof GoauldSarcophagusPartBlock && state.hasProperty(GoauldSarcophagusPartBlock.FACING))
			return state.getValue(GoauldSarcophagusPartBlock.FACING);
		return null;
	}
}
