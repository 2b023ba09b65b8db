/*
 * Replaces vanilla enchanting and anvil screens with Goa'uld variants when they belong to the
 * mod's blocks. For enchanting, the table position comes from the crosshair hit, or else from the
 * menu of an open GoauldBookshelfScreen, and is then rechecked to hold a Goa'uld enchanting table.
 * Anvils are matched only through the crosshair hit. Screens that are already Goa'uld subclasses
 * are left as they are.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.client.screen.GoauldAnvilScreen;
import com.welbelix.sgjourney_mobs.client.screen.GoauldBookshelfScreen;
import com.welbelix.sgjourney_mobs.client.screen.GoauldEnchantingScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class GoauldWorkstationScreenEvents {
    private GoauldWorkstationScreenEvents() {
    }

    @SubscribeEvent
    public static void replaceWorkstationScreen(ScreenEvent.Opening event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // hit is null when the crosshair is on an entity or on nothing.
        BlockHitResult hit = minecraft.hitResult instanceof BlockHitResult found ? found : null;

        if (event.getNewScreen() instanceof EnchantmentScreen screen
                && !(screen instanceof GoauldEnchantingScreen)) {
            BlockPos tablePos = null;
            if (hit != null && minecraft.level.getBlockState(hit.getBlockPos()).is(ModBlocks.GOAULD_ENCHANTING_TABLE.get())) {
                tablePos = hit.getBlockPos();
            } else if (minecraft.screen instanceof GoauldBookshelfScreen bookshelfScreen) {
                tablePos = bookshelfScreen.getMenu().getTablePos();
            }
            // The bookshelf's stored position is rechecked because that block may no longer be a
            // Goa'uld enchanting table.
            if (tablePos == null || !minecraft.level.getBlockState(tablePos).is(ModBlocks.GOAULD_ENCHANTING_TABLE.get())) {
                return;
            }
            event.setNewScreen(new GoauldEnchantingScreen(screen.getMenu(), minecraft.player.getInventory(),
                    Component.literal("Goa'uld Enchanting Table"), tablePos));
            return;
        }

        // A replacement needs a vanilla anvil screen and a crosshair hit on a Goa'uld anvil;
        // otherwise the vanilla screen opens unchanged.
        if (event.getNewScreen() instanceof AnvilScreen screen
                && !(screen instanceof GoauldAnvilScreen)
                && hit != null
                && minecraft.level.getBlockState(hit.getBlockPos()).is(ModBlocks.GOAULD_ANVIL.get())) {
            event.setNewScreen(new GoauldAnvilScreen(screen.getMenu(), minecraft.player.getInventory(),
                    Component.literal("Goa'uld Anvil"), hit.getBlockPos()));
        }
    }
}
