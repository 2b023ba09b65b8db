/*
 * Turns a MineColonies stack request for the gate requirement into one that accepts any gate. When
 * the requested stack is the requirement, matching defers to isGate, NBT matching is turned off,
 * and the requested items become the list from choices(). Other requests are left alone.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.minecolonies.RingOfGodsGateMaterial;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.minecolonies.api.colony.requestsystem.requestable.Stack", remap = false)
public abstract class RingOfGodsRequestMixin {
    @Shadow @Final private ItemStack theStack;

    @Inject(method = "matches", at = @At("HEAD"), cancellable = true)
    private void sgmobs$anyGate(ItemStack candidate, CallbackInfoReturnable<Boolean> cir) {
        if (RingOfGodsGateMaterial.isRequirement(theStack)) {
            cir.setReturnValue(RingOfGodsGateMaterial.isGate(candidate));
        }
    }

    @Inject(method = "matchNBT", at = @At("HEAD"), cancellable = true)
    private void sgmobs$allowGateVariants(CallbackInfoReturnable<Boolean> cir) {
        if (RingOfGodsGateMaterial.isRequirement(theStack)) {
            // Answering false here lets gate stacks that carry different data still match the
            // request.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getRequestedItems", at = @At("HEAD"), cancellable = true)
    private void sgmobs$gateChoices(CallbackInfoReturnable<List<ItemStack>> cir) {
        if (RingOfGodsGateMaterial.isRequirement(theStack)) {
            cir.setReturnValue(RingOfGodsGateMaterial.choices());
        }
    }
}
