/*
 * Intercepts vanilla enchantment offer generation for GoauldEnchantmentMenu instances that have a
 * filter table while Apothic is available, and draws the offers from EnchantingShelfCompat.select
 * instead. In every other case, and whenever select returns null, the vanilla list is used.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.EnchantingShelfCompat;
import com.welbelix.sgjourney_mobs.menu.GoauldEnchantmentMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Selects the enchantment offers of a Goa'uld enchantment menu through its filter
 * table when Apothic is available.
 */
@Mixin(EnchantmentMenu.class)
public abstract class GoauldEnchantingFilterMixin
{
    @Shadow @Final private RandomSource random;
    @Shadow @Final private DataSlot enchantmentSeed;

    @Inject(method = "getEnchantmentList", at = @At("HEAD"), cancellable = true)
    private void sgmobs$filter(RegistryAccess access, ItemStack stack, int slot, int level,
            CallbackInfoReturnable<List<EnchantmentInstance>> callback)
    {
        // The cast to Object lets the instanceof check compile, since the mixin class itself is
        // not a GoauldEnchantmentMenu type.
        if((Object) this instanceof GoauldEnchantmentMenu menu && menu.filterTable() != null
                && EnchantingShelfCompat.isApothicAvailable())
        {
            // Seeding from the enchantment seed plus the slot index, as vanilla does, makes each
            // slot draw the same offers every time they are computed.
            this.random.setSeed(this.enchantmentSeed.get() + slot);
            List<EnchantmentInstance> offers =
                    EnchantingShelfCompat.select(menu.filterTable(), this.random, stack, level);

            if(offers != null)
            {
                // The list is copied so the removal below does not change the list that select
                // returned.
                offers = new ArrayList<>(offers);

                // As in vanilla, a plain book loses one random offer when it has more than one.
                if(stack.is(Items.BOOK) && offers.size() > 1)
                    offers.remove(this.random.nextInt(offers.size()));

                callback.setReturnValue(offers);
            }
        }
    }
}
