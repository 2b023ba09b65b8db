/*
 * Block item for the turret that always shows a fixed name and a tooltip of usage hints, including
 * the shots left in the vial stored in the stack's CONTAINER component.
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

public final class StaffCannonItem extends BlockItem {
    public StaffCannonItem(final Block block, final Properties properties) {
        super(block, properties);
    }

    @Override
    public Component getName(final ItemStack stack) {
        // The name is constant for every stack, whatever the stack's components hold.
        return Component.literal("Staff Cannon Turret");
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final List<Component> lines, final TooltipFlag flag) {
        lines.add(Component.literal("Place with a clear 3 × 3 footprint; 1.5 blocks tall.").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Right-click: mount. Attack: fire. Sneak: dismount.").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Runs on the same naquadah vial as a staff weapon.").withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Right-click with vial: reload. Remove vial in the crew menu.").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Sneak + empty hand: open the companion slot.").withStyle(ChatFormatting.GRAY));
        // The shot count comes from the vial that collectImplicitComponents stored on the stack; a
        // stack without a vial shows 0.
        lines.add(Component.literal("Fuel: " + StaffCannonFuel.shots(StaffCannonFuel.installed(stack))
                + " shots remaining.").withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Installed companion: automatic defense. Empty seat: manual only.").withStyle(ChatFormatting.GRAY));
    }
}
