/*
 * Lets a MineColonies structure builder pass its inventory check for the gate requirement when its
 * worker already carries a gate that RingOfGodsGateMaterial can find. In that case the original
 * check is skipped and SUCCESS is returned. Every other requirement list goes through the original
 * method.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.minecolonies.RingOfGodsGateMaterial;
import com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.minecolonies.core.entity.ai.workers.AbstractEntityAIStructure", remap = false)
public abstract class RingOfGodsBuilderInventoryMixin {
    @Inject(method = "hasListOfResInInvOrRequest", at = @At("HEAD"), cancellable = true)
    private static void sgmobs$gateAvailable(AbstractEntityAIStructure<?, ?> ai, List<ItemStack> requirements,
                                             boolean amountBased,
                                             CallbackInfoReturnable<AbstractEntityAIStructure.ItemCheckResult> cir) {
        // Only a list of exactly one stack with count one qualifies. For example, two gate stacks,
        // or one stack of 2, fall through to the normal check. findGate on the worker's citizen
        // inventory must also return a non-empty result.
        if (requirements.size() == 1 && requirements.getFirst().getCount() == 1
                && RingOfGodsGateMaterial.isRequirement(requirements.getFirst())
                && !RingOfGodsGateMaterial.findGate(ai.getWorker().getInventoryCitizen()).isEmpty()) {
            cir.setReturnValue(AbstractEntityAIStructure.ItemCheckResult.SUCCESS);
        }
    }
}
