/*
 * Block item shared by the supergate controller and its segments. It adds grey tooltip lines after
 * the standard ones: two for the controller, one for a segment, and a final darker line for both.
 */
package com.welbelix.wayfarer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** Block item for the supergate controller and segments, adding their tooltip lines. */
public final class OriSupergateItem extends BlockItem {
    public OriSupergateItem(Block block, Item.Properties properties) { super(block, properties); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, java.util.List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The block this item places decides which lines appear.
        if (getBlock() == OriSupergate.CORE) {
            tooltip.add(Component.translatable("tooltip.sgmobs_supergate.core").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.sgmobs_supergate.sizes").withStyle(ChatFormatting.GRAY));
        } else tooltip.add(Component.translatable("tooltip.sgmobs_supergate.segment").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sgmobs_supergate.prototype").withStyle(ChatFormatting.DARK_GRAY));
    }
}
