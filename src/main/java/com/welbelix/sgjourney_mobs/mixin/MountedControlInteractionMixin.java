/*
 * Gives MountedControlDevices first say over player clicks on a Create contraption entity. When
 * interact reports that it handled the click at the contraption-local position, the original
 * handler is skipped and true is returned.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.AbstractContraptionEntity", remap = false)
public abstract class MountedControlInteractionMixin {
    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true)
    private void sgmobs$openDevice(Player player, BlockPos local, Direction face, InteractionHand hand,
                                   CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class does not extend the target
        // entity type; at runtime this is the contraption entity.
        if (MountedControlDevices.interact((Entity) (Object) this, player, local, hand)) {
            cir.setReturnValue(true);
        }
    }
}
