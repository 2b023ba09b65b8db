/*
 * Companion token item for one personnel type. It passes that type's rarity and a lazy entity-type
 * lookup to CompanionTokenItem and adds a team line and a role line to the tooltip.
 */
package com.welbelix.sgjourney_mobs.sgc;

import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class SgcTokenItem extends CompanionTokenItem {
    private final SgcPersonnelType member;

    public SgcTokenItem(SgcPersonnelType member){
        // The entity type is wrapped in a supplier, so the holder is resolved when the base class
        // asks for it rather than while the item is being constructed.
        super(new Item.Properties(), member.rarity, () -> SgcRegistration.ENTITIES.get(member).get());
        this.member=member;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag){
        // Base-class lines come first, then a blue team line and a grey role line; for MEDIC the
        // role key is tooltip.sgjourney_mobs.sgc.sgc_medic.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.sgc.team").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable(member.roleKey()).withStyle(ChatFormatting.GRAY));
    }
}
