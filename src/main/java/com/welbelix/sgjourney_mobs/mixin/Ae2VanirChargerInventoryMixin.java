/*
 * Changes the AE2 charger's inventory filter for Vanir armor. Insertion is always allowed, and
 * extraction is allowed only once Ae2VanirCharging reports the piece fully charged. Because the
 * mixin is marked pseudo and names its target as a string, it applies only when AE2 is loaded.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.OptionalApiMethods;
import com.welbelix.sgjourney_mobs.compat.ae2.Ae2VanirCharging;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "appeng.blockentity.misc.ChargerBlockEntity$ChargerInvFilter", remap = false)
public abstract class Ae2VanirChargerInventoryMixin {
    @Inject(method = "allowInsert", at = @At("HEAD"), cancellable = true)
    private void sgmobs$acceptVanir(@Coerce Object inventory, int slot, ItemStack stack, CallbackInfoReturnable<Boolean> result) {
        // Only armor is overridden; any other stack falls through to AE2's own insert check.
        if (Ae2VanirCharging.isArmor(stack)) result.setReturnValue(true);
    }

    @Inject(method = "allowExtract", at = @At("HEAD"), cancellable = true)
    private void sgmobs$extractChargedVanir(@Coerce Object inventory, int slot, int amount, CallbackInfoReturnable<Boolean> result) {
        try {
            // The inventory arrives as a plain Object, so the slot is read by reflection; if that
            // fails, the original extract check decides.
            ItemStack stack = (ItemStack) OptionalApiMethods.call(inventory, "getStackInSlot", slot);
            if (Ae2VanirCharging.isArmor(stack)) result.setReturnValue(Ae2VanirCharging.fullyCharged(stack));
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
