/*
 * Lets RingOfGodsGateMaterial decide MineColonies' stack-size-ignoring comparison whenever it has
 * an answer for the two stacks.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.minecolonies.RingOfGodsGateMaterial;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.minecolonies.api.util.ItemStackUtils", remap = false)
public abstract class RingOfGodsMaterialCompareMixin {
    @Inject(method = "compareItemStacksIgnoreStackSize(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;ZZZZ)Z",
            at = @At("HEAD"), cancellable = true)
    private static void sgmobs$hutMaterial(ItemStack first, ItemStack second, boolean meta, boolean nbt,
                                           boolean damage, boolean enchantments, CallbackInfoReturnable<Boolean> cir) {
        // compareRequirement returns a nullable Boolean. Null lets the original comparison run,
        // while true or false is returned directly, in which case the meta, nbt, damage and
        // enchantment flags play no part.
        Boolean equal = RingOfGodsGateMaterial.compareRequirement(first, second);
        if (equal != null) {
            cir.setReturnValue(equal);
        }
    }
}
