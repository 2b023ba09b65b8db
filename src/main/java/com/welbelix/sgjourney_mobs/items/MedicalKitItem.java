/*
 * Uses up one kit to raise a companion token's recovery by 25 points, capped at 100. For example,
 * a recovery of 90 becomes 100. The token must be in the off hand and not deployed. Both sides run
 * the checks, but only the server writes the new value, consumes the kit and sends the message.
 */
package com.welbelix.sgjourney_mobs.items;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MedicalKitItem extends Item {
    private static final int HEAL_AMOUNT = 25;

    public MedicalKitItem(Properties properties) {
        super(properties);
    }
    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level,
            Player player,
            InteractionHand usedHand
    ) {
        ItemStack kit = player.getItemInHand(usedHand);

        // Offhand token
        ItemStack token = player.getOffhandItem();

        // A kit held in the off hand fails here, because the off-hand item is the kit itself.
        if (!(token.getItem() instanceof CompanionTokenItem)) {
            if (!level.isClientSide)
                player.displayClientMessage(
                        Component.literal("Hold a companion token in your off hand."),
                        true
                );

            return InteractionResultHolder.fail(kit);
        }

        if (CompanionTokenItem.isDeployed(token)) {
            if (!level.isClientSide)
                player.displayClientMessage(
                        Component.literal("Dismiss the companion before treating injuries."),
                        true
                );

            return InteractionResultHolder.fail(kit);
        }

        int oldRecovery = CompanionTokenItem.getRecovery(token);

        // A token already at 100 fails silently, and no kit is used.
        if (oldRecovery >= 100) {
            return InteractionResultHolder.fail(kit);
        }

        if (!level.isClientSide) {
            int newRecovery = Math.min(100, oldRecovery + HEAL_AMOUNT);

            CompanionTokenItem.setRecovery(token, newRecovery);

            // Players who can build instantly, as in Creative mode, keep the kit.
            if (!player.getAbilities().instabuild)
                kit.shrink(1);

            ((ServerPlayer) player).displayClientMessage(
                    Component.literal("Medical treatment complete: " + newRecovery + "% recovery."),
                    true
            );
        }

        return InteractionResultHolder.sidedSuccess(kit, level.isClientSide);
    }
}
