/*
 * Lets Create contraptions carry DHD and triple ZPM hub blocks. In the fallback movement check,
 * the push reaction of these two block types is reported as NORMAL when it would otherwise be
 * BLOCK. Only the value read at this call site changes.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.welbelix.sgjourney_mobs.zpm.TripleZpmHubBlock;
import com.welbelix.wayfarer.DhdBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.simibubi.create.impl.contraption.BlockMovementChecksImpl", remap = false)
public abstract class CreateDhdMovementMixin {
    @WrapOperation(method = "isMovementAllowedFallback", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getPistonPushReaction()Lnet/minecraft/world/level/material/PushReaction;"))
    private static PushReaction sgmobs$allowDeviceMovement(BlockState state, Operation<PushReaction> original) {
        PushReaction reaction = original.call(state);
        Block block = state.getBlock();
        // Any other reaction is passed through unchanged, and so is BLOCK for every other block.
        if (reaction == PushReaction.BLOCK
                && (block instanceof DhdBlock || block instanceof TripleZpmHubBlock)) {
            return PushReaction.NORMAL;
        }
        return reaction;
    }
}
