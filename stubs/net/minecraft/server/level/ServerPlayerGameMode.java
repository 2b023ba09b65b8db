// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    // NeoForge's order: the RightClickBlock event, the item's onItemUseFirst, the block with the
    // item, the block without it (main hand only), then the item on the block. Sneaking with an
    // item in hand skips the block unless the event asks for it.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hitResult.getBlockPos(), hitResult));
        if (event.isCanceled()) return event.getCancellationResult();
        UseOnContext context = new UseOnContext(player, hand, hitResult);
        if (!event.getUseItem().isFalse() && !stack.isEmpty()) {
            InteractionResult first = stack.getItem().onItemUseFirst(stack, context);
            if (first != InteractionResult.PASS) return first;
        }
        BlockState state = level.getBlockState(hitResult.getBlockPos());
        boolean bypass = player.isShiftKeyDown() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !bypass) {
            ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hitResult);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hitResult);
                if (result.consumesAction()) return result;
            }
        }
        if (event.getUseItem().isFalse() || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(context);
    }
}
