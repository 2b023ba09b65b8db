/*
 * The turret's block item, which shows a fixed English name and a fixed set of usage and energy
 * hints in its tooltip.
 */
package com.welbelix.sgjourney_mobs.turret;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public final class AncientTurretItem extends BlockItem {
    public AncientTurretItem(Block block, Properties properties) { super(block, properties); }

    @Override public Component getName(ItemStack stack) {
        // A literal rather than a translation key, so the name is the same in every language.
        return Component.literal("Ancient Twin Cannon Turret");
    }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                          List<Component> tooltip, TooltipFlag flag) {
        // These lines are plain text. The figures in them are not read from the turret's code and
        // have to be edited by hand if its behaviour changes.
        tooltip.add(Component.literal("5 × 5 × 3 clear space; place on floor or underside of ceiling.")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Right-click: enter dome. Attack: fire. Sneak: leave.")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Sneak + empty-hand right-click: open the companion slot.")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("5,000 RF per shot; RF/ZPM input on any turret part.")
            .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Starts empty. Redstone dust supplies 1,000 RF each.")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Installed companion: automatic defense. Empty seat: manual only.")
            .withStyle(ChatFormatting.GRAY));
    }
}
