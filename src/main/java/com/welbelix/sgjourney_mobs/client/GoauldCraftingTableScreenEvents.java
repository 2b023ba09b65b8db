/*
 * Swaps the vanilla crafting screen for GoauldCraftingTableScreen when the block under the
 * crosshair is the Goa'uld crafting table. Only the client view changes; the same menu is handed
 * over.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.client.screen.GoauldCraftingTableScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class GoauldCraftingTableScreenEvents {
    private GoauldCraftingTableScreenEvents() {
    }

    @SubscribeEvent
    public static void useGoauldScreen(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof CraftingScreen screen)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The table is identified only from the crosshair target at the moment the screen opens.
        // If the player targets nothing, an entity or another block, the vanilla screen stays.
        if (minecraft.player == null || minecraft.level == null
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || !minecraft.level.getBlockState(hit.getBlockPos()).is(ModBlocks.GOAULD_CRAFTING_TABLE.get())) {
            return;
        }
        // Reusing the existing menu keeps slot syncing tied to the container the server already
        // opened.
        event.setNewScreen(new GoauldCraftingTableScreen(screen.getMenu(), minecraft.player.getInventory(),
                Component.literal("Goa'uld Crafting Table")));
    }
}
