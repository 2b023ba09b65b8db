/*
 * Before Create handles control input on a carriage contraption, records the entity, the controls'
 * block position and the player through TrainControlTransit.remember. The key set is not passed
 * on, and nothing is cancelled, so control handling itself is unchanged.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.TrainControlTransit;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.entity.CarriageContraptionEntity", remap = false)
public abstract class CreateGateTrainControlsMixin {
    @Inject(method = "control", at = @At("HEAD"))
    private void sgmobs$rememberControls(BlockPos pos, Collection<Integer> keys, Player player, CallbackInfoReturnable<Boolean> result) {
        TrainControlTransit.remember(this, pos, player);
    }
}
