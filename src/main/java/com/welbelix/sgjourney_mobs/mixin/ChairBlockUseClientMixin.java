/*
 * On the client, wraps block use when ChairInteractionModifier reports a chair for this player.
 * The client works out its own sneak value, sends it to the server with the clicked position and
 * hand, and then runs the vanilla use with the shift flag temporarily raised. In every other case
 * the call passes straight through.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.welbelix.sgjourney_mobs.network.ChairInteractionModifier;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MultiPlayerGameMode.class)
public abstract class ChairBlockUseClientMixin {
    @WrapMethod(method = "useItemOn")
    private InteractionResult sgmobs$chairModifier(LocalPlayer player, InteractionHand hand, BlockHitResult hit, Operation<InteractionResult> original) {
        if (!ChairInteractionModifier.isChair(player) || player.input == null) {
            return original.call(player, hand, hit);
        }

        // Sneak counts only with no screen open, the window focused, the sneak key held and right
        // shift not held, so holding right shift always gives false.
        Minecraft mc = Minecraft.getInstance();
        // 344 is the GLFW key code for right shift
        boolean sneak = mc.screen == null
                && mc.isWindowActive()
                && mc.options.keyShift.isDown()
                && !InputConstants.isKeyDown(mc.getWindow().getWindow(), 344);
        // The server receives the sneak value chosen here rather than the raw input state.
        PacketDistributor.sendToServer(new ChairInteractionModifier(hit.getBlockPos(), hand, sneak));

        // OR-ing with the saved value never clears a real shift press, and the finally block
        // restores it so the change lasts only for the wrapped call, even if that call throws.
        boolean before = player.input.shiftKeyDown;
        try {
            player.input.shiftKeyDown = before || sneak;
            return original.call(player, hand, hit);
        } finally {
            player.input.shiftKeyDown = before;
        }
    }
}
