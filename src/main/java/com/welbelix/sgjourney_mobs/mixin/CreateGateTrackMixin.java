/*
 * Changes two Create track block behaviours near stargates through GateRailTracks. A portal
 * connection is cancelled whenever connectAtGate returns true. After every shape update, the
 * computed state passes through preserveRail together with the state from before the update.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.GateRailTracks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.track.TrackBlock", remap = false)
public abstract class CreateGateTrackMixin {
    @Inject(method = "connectToPortal", at = @At("HEAD"), cancellable = true)
    private void sgmobs$waitForGate(ServerLevel level, BlockPos pos, BlockState state, CallbackInfo ci) {
        // A true result cancels Create's own portal connection, and false lets it run.
        if (GateRailTracks.connectAtGate(level, pos, state)) ci.cancel();
    }

    @Inject(method = "updateShape", at = @At("RETURN"), cancellable = true)
    private void sgmobs$keepApproachRail(
            BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos, CallbackInfoReturnable<BlockState> cir) {
        // The return value is always replaced, so preserveRail must hand back the computed state
        // whenever it has nothing to change.
        cir.setReturnValue(GateRailTracks.preserveRail(state, level, pos, cir.getReturnValue()));
    }
}
