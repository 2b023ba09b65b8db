/*
 * Injects at the start of KaraKeshItem's living-entity interaction. When the held stack has no
 * terror-mode data component, the call ends early with PASS and the item's own interaction code
 * does not run. Stacks that carry the component fall through to the original method.
 */
package com.welbelix.sgjourney_mobs.mixin;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.init.DataComponentInit;
import net.povstalec.sgjourney.common.items.KaraKeshItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KaraKeshItem.class)
public class KaraKeshItemMixin {
    static {
        // Prints a marker to standard output when the static initializer runs.
        System.out.println(">>> KaraKeshItemMixin LOADED <<<");
    }

    /**
     * A HEAD injection with cancellable set lets setReturnValue skip the whole target body.
     */
    @Inject(
            method = "interactLivingEntity",
            at = @At("HEAD"),
            cancellable = true
    )
    private void fixKaraKeshCrash_interactLivingEntity(
            ItemStack stack,
            Player player,
            LivingEntity target,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // The component is read as a Boolean wrapper, so null means it is absent, and an explicit
        // false still reaches the original method.
        Boolean terror = stack.get(DataComponentInit.TERROR_MODE);
        if (terror == null) {
            // Setting a return value cancels the original, and PASS lets other interaction
            // handling continue.
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
