/*
 * Token item for one SG30 member with mythic companion rarity. The base CompanionTokenItem
 * receives a supplier for the member's entity type. The tooltip adds a team line and the member's
 * role after the base lines.
 */
package com.welbelix.sgjourney_mobs.sg30;

import com.welbelix.sgjourney_mobs.companion.CompanionRarity;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class SG30TokenItem extends CompanionTokenItem {
    private final SG30Member member;

    public SG30TokenItem(SG30Member member) {
        // The holder is read through the supplier, so ENTITIES is not touched while the item is
        // constructed.
        super(new Item.Properties(), CompanionRarity.MYTHIC, () -> SG30Registration.ENTITIES.get(member).get());
        this.member = member;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.sg30.team").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Role line from the member's key, for example tooltip.sgjourney_mobs.sg30.lily.
        tooltip.add(Component.translatable(member.roleKey()).withStyle(ChatFormatting.GRAY));
    }
}
