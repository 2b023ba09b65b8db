/*
 * Once per second for each server player, walks the companion roster attachment and redeploys
 * tokens that are ready. A token qualifies when it is a CompanionTokenItem, is not already
 * deployed, and has recovery above zero.
 */
package com.welbelix.sgjourney_mobs.companion;

import com.welbelix.sgjourney_mobs.ModAttachments;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class CompanionRosterEvents {
    private CompanionRosterEvents() {
    }

    @SubscribeEvent
    public static void keepRosterDeployed(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }

        CompanionRosterHandler roster = player.getData(ModAttachments.COMPANION_ROSTER.get());
        for (int slot = 0; slot < roster.getSlots(); slot++) {
            ItemStack token = roster.getStackInSlot(slot);
            // Tokens whose recovery reads 0 stay in the roster until their recovery value rises
            // above zero.
            if (token.getItem() instanceof CompanionTokenItem
                    && !CompanionTokenItem.isDeployed(token)
                    && CompanionTokenItem.getRecovery(token) > 0) {
                CompanionTokenItem.deploy(player, token, true);
            }
        }
    }
}
