package com.welbelix.wayfarer;

import java.util.WeakHashMap;

import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;
import net.povstalec.sgjourney.common.blockstates.InterfaceMode;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

/** Iris commands issued through interface blocks, remembered per device. */
public final class GateIrisControls {
	private GateIrisControls() {
	}

	private record Control(GateBlockEntity gate, IrisInfo.IrisMotion motion) {
	}

	private static final WeakHashMap<AbstractInterfaceEntity, Control> CONTROLS = new WeakHashMap<>();

	/**
	 * Starts a command once. Repeating the device's last command while it is still running
	 * or has already come to rest does nothing.
	 */
	public static boolean command(AbstractInterfaceEntity device, GateBlockEntity gate,
			IrisInfo.IrisMotion motion) {
		Control previous = CONTROLS.get(device);
		if (previous != null && previous.gate == gate && previous.motion == motion
				&& (gate.irisInfo().getIrisMotion() == motion
						|| gate.irisInfo().getIrisMotion() == IrisInfo.IrisMotion.IDLE
								&& (motion.isOpening() && gate.irisInfo().getIrisProgress() == 0
										|| motion.isClosing() && gate.irisInfo().getIrisProgress() == 58)))
			return false;
		if (!gate.irisInfo().hasIris())
			return false;
		boolean changed = gate.irisInfo().command(motion);
		if (!changed && gate.irisInfo().getIrisMotion() != motion)
			return false;
		CONTROLS.put(device, new Control(gate, motion));
		return true;
	}

	/** Maps an iris-mode interface's redstone signal to an iris motion unless a computer holds control. */
	public static void redstone(AbstractInterfaceEntity device, GateBlockEntity gate) {
		if (device.getBlockState().getValue(AbstractInterfaceBlock.MODE) != InterfaceMode.IRIS)
			return;
		Control previous = CONTROLS.get(device);
		IrisInfo.IrisMotion motion = previous != null && previous.gate == gate
				? previous.motion : IrisInfo.IrisMotion.IDLE;
		if (motion.irisMotionType == IrisInfo.IrisMotionType.COMPUTER)
			return;

		int signal = device.signalStrength;
		IrisInfo.IrisMotion desired = signal == 0 ? IrisInfo.IrisMotion.IDLE
				: signal <= 7 ? IrisInfo.IrisMotion.CLOSING_REDSTONE : IrisInfo.IrisMotion.OPENING_REDSTONE;
		if (desired != motion)
			command(device, gate, desired);
	}
}
