/*
 * Handles right-clicks on any gate block at highest priority. A main-hand iris item installs an
 * iris. When the gate has an iris and both hands are empty, sneaking removes it and a plain click
 * toggles it. The event is cancelled on both sides so the gate's own interaction does not also
 * run, while all changes happen only on the server.
 */
package com.welbelix.wayfarer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.povstalec.sgjourney.common.items.StargateIrisItem;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

/** Player iris handling on gate blocks: installing, removing and toggling. */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GateIrisInteraction {
	private GateIrisInteraction() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void click(PlayerInteractEvent.RightClickBlock event) {
		if (event.getHand() != InteractionHand.MAIN_HAND)
			return;
		Player player = event.getEntity();
		Level level = event.getLevel();
		BlockPos pos = event.getPos();
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof GateBlock) && !(state.getBlock() instanceof GatePartBlock)
				&& !(state.getBlock() instanceof GateIrisBlock))
			return;
		// Part and iris blocks resolve to their anchor, and the player needs interact permission
		// at both the clicked block and the anchor.
		BlockPos root = state.getBlock() instanceof GateBlock ? pos : GatePartBlock.anchor(pos, state);
		if (!level.hasChunkAt(root)
				|| !(level.getBlockEntity(root) instanceof GateBlockEntity gate)
				|| !player.mayBuild() || !level.mayInteract(player, pos) || !level.mayInteract(player, root))
			return;
		ItemStack hand = player.getMainHandItem();
		boolean install = hand.getItem() instanceof StargateIrisItem;
		boolean control = gate.irisInfo().hasIris()
				&& hand.isEmpty() && player.getOffhandItem().isEmpty();
		if (!install && !control)
			return;
		// Prevent the gate's own interaction from also firing.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
		if (level.isClientSide)
			return;

		GateIris iris = gate.irisInfo();
		if (install) {
			if (iris.addIris(hand)) {
				// Creative players keep the item.
				if (!player.isCreative())
					hand.shrink(1);
				player.displayClientMessage(Component.translatable(
						"message.wayfarer.iris_installed"), true);
			} else {
				player.displayClientMessage(Component.translatable(
						"message.wayfarer.iris_install_failed"), true);
			}
		} else if (player.isShiftKeyDown()) {
			// The stack is read before the iris is removed, and it falls to the ground when the
			// inventory cannot take it.
			ItemStack removed = iris.getIris();
			iris.removeIris();
			if (!player.addItem(removed))
				player.drop(removed, false);
			player.displayClientMessage(Component.translatable(
					"message.wayfarer.iris_removed"), true);
		} else {
			// Closes when not already closing and the iris is either fully open (progress 0 or
			// less) or opening; otherwise it opens. For example, idle at 58 opens, idle at 0
			// closes, and a click during opening reverses it to closing.
			iris.playerControl(player, !iris.getIrisMotion().isClosing()
					&& (iris.getIrisProgress() <= 0 || iris.getIrisMotion().isOpening())
					? IrisInfo.IrisMotion.CLOSING_COMPUTER : IrisInfo.IrisMotion.OPENING_COMPUTER);
		}
	}
}
