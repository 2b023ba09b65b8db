/*
 * Wraps the slot lookup inside the AE2 charger's doWork so that Ae2VanirCharging charges Vanir
 * armor in place of the charger's normal item handling. When charging makes progress, the shadowed
 * working flag is set and the block entity is marked changed. For armor, the wrapper always hands
 * doWork an empty stack.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.welbelix.sgjourney_mobs.compat.ae2.Ae2VanirCharging;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "appeng.blockentity.misc.ChargerBlockEntity", remap = false)
public abstract class Ae2VanirChargerMixin {
    /**
     * The charger's own activity flag, reached through the mixin so it can be set from the
     * wrapper.
     */
    @Shadow
    private boolean working;

    @WrapOperation(
            method = "doWork",
            at = @At(value = "INVOKE", target = "Lappeng/util/inv/AppEngInternalInventory;getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;")
    )
    private ItemStack sgmobs$chargeVanir(@Coerce Object inventory, int slot, Operation<ItemStack> original) {
        ItemStack stack = original.call(inventory, slot);
        // Any other item is returned unchanged, so the charger handles it as usual.
        if (!Ae2VanirCharging.isArmor(stack)) return stack;
        if (Ae2VanirCharging.charge(this, stack)) {
            // Set only when charge returns true; a full or uncharged piece leaves the flag as it
            // was.
            working = true;
            ((BlockEntity) (Object) this).setChanged();
        }
        // Hide the armor from the charger's own handling
        return ItemStack.EMPTY;
    }
}
