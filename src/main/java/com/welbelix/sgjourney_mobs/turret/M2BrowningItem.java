/*
 * Places the turret block as a single-item stack and builds its hover tooltip. The tooltip is a
 * fixed set of gray, gold and dark-gray instruction lines, plus one fuel line that is computed on
 * each call from data stored on the stack.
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

public final class M2BrowningItem extends BlockItem {
    /**
     * Passes the block straight to BlockItem, so placing this item places that block; the M2
     * registration supplies the turret block here and limits the stack size to one.
     */
    public M2BrowningItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Place with a clear 3 × 3 footprint; 2 blocks tall.")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Right-click: mount. Attack: fire. Sneak: dismount.")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Uses naquadah vials and plasma shots for now.")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Right-click with vial: reload. Remove vial in the crew menu.")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Ammunition belt and box are decorative.")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Sneak + empty hand: open the companion slot.")
                .withStyle(ChatFormatting.GRAY));
        // The shot count is recomputed every time the tooltip is built, from whatever
        // StaffCannonFuel reads off this stack, so it follows the stack's current data rather than
        // a cached value.
        tooltip.add(Component.literal("Fuel: " + StaffCannonFuel.shots(StaffCannonFuel.installed(stack))
                + " shots remaining.").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Installed companion: automatic defense. Empty seat: manual only.")
                .withStyle(ChatFormatting.GRAY));
    }
}
