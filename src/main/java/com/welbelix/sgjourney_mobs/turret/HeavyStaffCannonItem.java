/*
 * Places the cannon block and gives its item a fixed name and a tooltip of fixed usage lines.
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

public final class HeavyStaffCannonItem extends BlockItem {
	public HeavyStaffCannonItem(Block block, Item.Properties properties) { super(block, properties); }
	/**
	 * Every stack shows the same literal name, whatever its data.
	 */
	@Override public Component getName(ItemStack stack) { return Component.literal("Heavy Staff Cannon Turret"); }
	@Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.literal("Place with a clear 3 × 3 × 4 space above the deck.").withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.literal("Right-click: mount. Attack: fire. Sneak: dismount.").withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.literal("Sneak + empty hand: open the companion slot.").withStyle(ChatFormatting.GRAY));
		// These figures restate the entity's values: 4,000 RF is SHOT_RF, and 1,000 RF per dust is
		// the amount interact inserts. They must change together.
		tooltip.add(Component.literal("RF/ZPM input on any turret part; 4,000 RF per shot.").withStyle(ChatFormatting.GOLD));
		tooltip.add(Component.literal("Right-click with redstone: charge 1,000 RF per dust.").withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.literal("Automatic mode targets hostile mobs. Redstone signal pauses firing.").withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.literal("Installed companion: automatic defense. Empty seat: manual only.").withStyle(ChatFormatting.GRAY));
	}
}
