/*
 * When a Create track block entity is removed, this wraps the destroyBlock call made during
 * removal. If GateRailTracks says the rail belongs to a gate, the call is skipped and false is
 * reported, as if no block was destroyed. Otherwise the call runs with the original arguments.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.welbelix.wayfarer.GateRailTracks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.track.TrackBlockEntity", remap = false)
public abstract class CreateGateTrackEntityMixin {
    @WrapOperation(method = "remove", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"))
    private boolean sgmobs$keepOtherGateRail(ServerLevel level, BlockPos pos, boolean drops, Operation<Boolean> original) {
        if (GateRailTracks.ownedRail((BlockEntity) (Object) this)) return false;
        return original.call(level, pos, drops);
    }
}
