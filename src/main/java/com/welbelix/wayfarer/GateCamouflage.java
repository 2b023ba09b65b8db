/*
 * Lets a player sneak and right-click with an empty main hand on a gate's bottom two rows to copy
 * the off-hand block's look onto that cell or clear it. It also answers which block a gate cell
 * currently looks like. Both the anchor GateBlock, as cell (0, 0), and GatePartBlock cells resolve
 * to the anchor's GateBlockEntity, which stores the appearances. The handler runs at lowest
 * priority and cancels the event whenever it acts, so normal block use does not also happen.
 */
package com.welbelix.wayfarer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GateCamouflage {
    private GateCamouflage() {}

    // Only cells in the bottom two rows of the gate structure can be camouflaged.
    public static boolean eligible(final int u, final int v) {
        // For example, a gate cell at v = 2 is rejected even though it is in CELLS.
        return v >= 0 && v < 2 && GateStructure.CELLS.contains(new GateStructure.Cell(u, v));
    }

    public static boolean validAppearance(final BlockState state) {
        // Only solid full-cube model blocks without fluid or a block entity pass, which fits the
        // full-cube shape GateBlock reports for a camouflaged anchor.
        return !state.isAir() && state.getFluidState().isEmpty()
            && !state.hasBlockEntity()
            && state.getRenderShape() == RenderShape.MODEL
            && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    public static BlockState appearance(final BlockGetter level, final BlockPos pos,
        final BlockState state) {
        // The anchor block itself is always treated as cell (0, 0).
        final BlockPos owner;
        final int u;
        final int v;
        if (state.getBlock() instanceof GateBlock) {
            owner = pos;
            u = 0;
            v = 0;
        } else if (state.getBlock() instanceof GatePartBlock) {
            owner = GatePartBlock.anchor(pos, state);
            // Part U is stored with an offset of 4 so it stays non-negative.
            u = state.getValue(GatePartBlock.U) - 4;
            v = state.getValue(GatePartBlock.V);
        } else {
            return null;
        }
        // Null means the cell is ineligible, the anchor's entity is missing, or no appearance is
        // stored.
        return eligible(u, v) && level.getBlockEntity(owner) instanceof GateBlockEntity gate
            ? gate.appearance(u, v) : null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClick(final PlayerInteractEvent.RightClickBlock event) {
        final Player player = event.getEntity();
        final Level level = event.getLevel();
        final BlockPos pos = event.getPos();
        // Any other click returns without cancelling, so normal handling goes on.
        if (event.getHand() != InteractionHand.MAIN_HAND
            || !player.isShiftKeyDown()
            || !player.getMainHandItem().isEmpty()) return;
        // Permission is checked at the clicked position here and again at the anchor below, since
        // the two may differ.
        if (!player.mayBuild() || !level.mayInteract(player, pos)) return;
        final BlockState state = level.getBlockState(pos);
        final BlockPos owner;
        final int u;
        final int v;
        if (state.getBlock() instanceof GateBlock) {
            owner = pos;
            u = 0;
            v = 0;
        } else if (state.getBlock() instanceof GatePartBlock
            && GatePartBlock.valid(level, pos, state)) {
            owner = GatePartBlock.anchor(pos, state);
            u = state.getValue(GatePartBlock.U) - 4;
            v = state.getValue(GatePartBlock.V);
        } else return;
        if (!eligible(u, v)
            || !(level.getBlockEntity(owner) instanceof GateBlockEntity gate)
            || !level.mayInteract(player, owner)) return;
        // An empty off hand clears the camouflage; a block in the off hand copies its appearance.
        BlockState appearance = null;
        if (!player.getOffhandItem().isEmpty()) {
            // A non-block off-hand item returns without cancelling, so the click falls through to
            // normal use.
            if (!(player.getOffhandItem().getItem() instanceof BlockItem item)) return;
            appearance = item.getBlock().defaultBlockState();
            // An unsuitable block is refused with a message, but the click is still consumed.
            if (!validAppearance(appearance)) {
                if (!level.isClientSide) player.displayClientMessage(
                    Component.translatable("message.wayfarer.camouflage_invalid"), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
                return;
            }
        }
        // Clearing a cell that has no camouflage does nothing and leaves the event alone.
        if (appearance == null && gate.appearance(u, v) == null) return;
        // Only the server changes data and shows the message, while both sides cancel so client
        // and server agree the click was handled.
        if (!level.isClientSide) {
            gate.setAppearance(u, v, appearance);
            player.displayClientMessage(Component.translatable(appearance == null
                ? "message.wayfarer.camouflage_cleared"
                : "message.wayfarer.camouflage_copied"), true);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
