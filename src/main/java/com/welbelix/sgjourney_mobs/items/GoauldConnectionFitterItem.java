/*
 * Reads or cycles the connection mode of one side of a naquadah fluid pipe and reports it in the
 * action bar. On the server, the side is worked out from where the click landed relative to the
 * block centre. The pipe's mode is read, or cycled when sneaking, then shown in a colour for that
 * mode.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidPipeBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.fluid.PipeConnectionMode;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

public final class GoauldConnectionFitterItem extends Item {
    public GoauldConnectionFitterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Blocks that are not pipes, and uses with no player, pass so other handlers can still
        // act.
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof NaquadahFluidPipeBlockEntity pipe)) {
            return InteractionResult.PASS;
        }
        if (context.getPlayer() == null) {
            return InteractionResult.PASS;
        }
        if (!context.getLevel().isClientSide()) {
            // Clicks away from the face centre pick the side nearest to the hit offset
            Vec3 hit = context.getClickLocation().subtract(Vec3.atCenterOf(context.getClickedPos()));
            Direction side = context.getClickedFace();
            // Example: a hit offset of (0.45, 0.05, 0.0) has a largest component of 0.45, which is
            // over 0.2, so EAST is chosen whatever face was clicked. An offset within 0.2 on every
            // axis keeps the clicked face.
            if (Math.max(Math.abs(hit.x), Math.max(Math.abs(hit.y), Math.abs(hit.z))) > 0.2) {
                side = Direction.getNearest((float) hit.x, (float) hit.y, (float) hit.z);
            }
            // Sneaking advances the mode and shows the new value. Otherwise the mode is only read.
            PipeConnectionMode mode = context.getPlayer().isShiftKeyDown()
                    ? pipe.cycleMode(side)
                    : pipe.getMode(side);
            ChatFormatting color = switch (mode) {
                case INPUT -> ChatFormatting.GREEN;
                case OUTPUT -> ChatFormatting.RED;
                case DISCONNECTED -> ChatFormatting.DARK_GRAY;
                // Any mode other than these three shows in gold.
                default -> ChatFormatting.GOLD;
            };
            // Keys are built from the side name and the lower-cased enum name, so each mode needs
            // a matching pipe_mode.sgjourney_mobs entry in the language file.
            context.getPlayer().displayClientMessage(Component.translatable(
                    "message.sgjourney_mobs.pipe_mode",
                    Component.translatable("direction.sgjourney_mobs." + side.getName()),
                    Component.translatable("pipe_mode.sgjourney_mobs." + mode.name().toLowerCase(Locale.ROOT))
            ).withStyle(color), true);
        }
        // Both sides report success, but the lookup and message happen only on the server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.fitter"));
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.fitter_in").withStyle(ChatFormatting.GREEN));
        tooltip.add(Component.translatable("tooltip.sgjourney_mobs.fitter_out").withStyle(ChatFormatting.RED));
    }
}
