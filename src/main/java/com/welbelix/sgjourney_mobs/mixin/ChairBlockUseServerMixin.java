/*
 * On the server, every block use goes through ChairInteractionModifier.use. It receives the
 * player, hand and clicked position, plus a callback that runs the vanilla useItemOn with the
 * original arguments, so that method decides whether the vanilla logic runs.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.welbelix.sgjourney_mobs.network.ChairInteractionModifier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayerGameMode.class)
public abstract class ChairBlockUseServerMixin {
    @WrapMethod(method = "useItemOn")
    private InteractionResult sgmobs$chairModifier(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, Operation<InteractionResult> original) {
        return ChairInteractionModifier.use(player, hand, hit.getBlockPos(), () -> original.call(player, level, stack, hand, hit));
    }
}
