/*
 * Lets a player whose dialing-device menu is open change that device's network frequency and, for
 * a crystal interface, its GDO code. handle first requires a server player whose open menu belongs
 * to the same block position and who stands within 8 blocks of the block's centre. Any failed
 * check drops the packet silently. The block entity must then implement
 * DialingNetworkFrequencyDevice, and the frequency must lie within its bounds, before anything
 * changes.
 */
package com.welbelix.sgjourney_mobs.network;

import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.menu.DialingComputerMenu;
import com.welbelix.sgjourney_mobs.menu.StargateDisplayMonitorMenu;
import com.welbelix.sgjourney_mobs.menu.TauriCrystalInterfaceMenu;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkFrequencyDevice;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ServerboundSetDialingNetworkFrequencyPacket(BlockPos devicePos, int frequency, String gdoCode)
		implements CustomPacketPayload {
	public static final Type<ServerboundSetDialingNetworkFrequencyPacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "set_dialing_network_frequency"));
	public static final StreamCodec<ByteBuf, ServerboundSetDialingNetworkFrequencyPacket> STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, ServerboundSetDialingNetworkFrequencyPacket::devicePos,
			ByteBufCodecs.VAR_INT, ServerboundSetDialingNetworkFrequencyPacket::frequency,
			ByteBufCodecs.STRING_UTF8, ServerboundSetDialingNetworkFrequencyPacket::gdoCode,
			ServerboundSetDialingNetworkFrequencyPacket::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ServerboundSetDialingNetworkFrequencyPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			// 64 is a squared distance: 8 blocks, measured from the block's centre (+0.5 on each
			// axis).
			if (!(context.player() instanceof ServerPlayer player)
					|| !hasOpenDeviceMenu(player, packet.devicePos())
					|| player.distanceToSqr(packet.devicePos().getX() + 0.5D, packet.devicePos().getY() + 0.5D,
							packet.devicePos().getZ() + 0.5D) > 64.0D) {
				return;
			}

			BlockEntity blockEntity = player.level().getBlockEntity(packet.devicePos());
			if (blockEntity instanceof DialingNetworkFrequencyDevice device) {
				// Out-of-range values are ignored without feedback, and the old frequency stays.
				if (packet.frequency() >= DialingNetworkFrequencyDevice.MIN_FREQUENCY
						&& packet.frequency() <= DialingNetworkFrequencyDevice.MAX_FREQUENCY) {
					device.setNetworkFrequency(packet.frequency());
					// The code is only set on a crystal interface and only when it is 1 to 16
					// digits. A rejected code does not undo the frequency change already applied.
					if (blockEntity instanceof TauriCrystalInterfaceEntity interfaceEntity
							&& packet.gdoCode().matches("[0-9]{1,16}")) {
						interfaceEntity.setGdoCode(packet.gdoCode());
					}
					// Sends the changed menu data to the client so its open screen shows the new
					// values.
					player.containerMenu.broadcastChanges();
				}
			}
		});
	}

	/**
	 * Returns true only when the open menu is one of the three device menus and points at this
	 * position; any other menu, including the plain inventory, fails.
	 */
	private static boolean hasOpenDeviceMenu(ServerPlayer player, BlockPos pos) {
		if (player.containerMenu instanceof DialingComputerMenu menu) {
			return menu.getBlockEntityPos().equals(pos);
		}
		if (player.containerMenu instanceof StargateDisplayMonitorMenu monitorMenu) {
			return monitorMenu.getBlockEntityPos().equals(pos);
		}
		if (player.containerMenu instanceof TauriCrystalInterfaceMenu interfaceMenu) {
			return interfaceMenu.getBlockEntityPos().equals(pos);
		}
		return false;
	}
}
