/*
 * Swaps the ComputerCraft peripheral of an interface for a JourneyPeripheral bound to the attached
 * gate, and back again when the attachment goes away. createPeripheral hands out the gate
 * peripheral from the start. resetInterface compares the lazily held peripheral with the current
 * attachment and rebuilds it when they differ. It returns true after a rebuild and false when
 * nothing changed.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.JourneyInterfaces;
import com.welbelix.wayfarer.JourneyPeripheral;

import dan200.computercraft.api.peripheral.IPeripheral;

import net.neoforged.neoforge.common.util.Lazy;
import net.povstalec.sgjourney.common.block_entities.tech.EnergyBlockEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.compatibility.cctweaked.peripherals.InterfacePeripheral;
import net.povstalec.sgjourney.common.compatibility.cctweaked.peripherals.InterfacePeripheralWrapper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = InterfacePeripheralWrapper.class, remap = false)
public abstract class JourneyInterfacePeripheralMixin {
    @Shadow @Final private AbstractInterfaceEntity interfaceEntity;
    @Shadow private Lazy<IPeripheral> peripheral;

    /**
     * Cancels only when a gate is attached; otherwise the original builds the standard peripheral
     * with the given energy block.
     */
    @Inject(method = "createPeripheral", at = @At("HEAD"), cancellable = true)
    private static void sgmobs$create(AbstractInterfaceEntity device, EnergyBlockEntity energy,
                                      CallbackInfoReturnable<InterfacePeripheral> callback) {
        GateBlockEntity gate = JourneyInterfaces.attached(device);
        if (gate != null) callback.setReturnValue(new JourneyPeripheral(device, gate));
    }

    // Keeps the current peripheral while it already points at the attached gate; otherwise rebuilds it.
    @Inject(method = "resetInterface", at = @At("HEAD"), cancellable = true)
    private void sgmobs$refresh(CallbackInfoReturnable<Boolean> callback) {
        GateBlockEntity gate = JourneyInterfaces.attached(interfaceEntity);
        // Calling get builds the peripheral if the lazy has not done so yet.
        IPeripheral current = peripheral.get();
        // With no gate and no gate peripheral, the original resetInterface handles the reset.
        if (gate == null && !(current instanceof JourneyPeripheral)) return;
        // Compares by identity: a different gate object, or a gate that has gone away (null),
        // leads to a rebuild below.
        if (current instanceof JourneyPeripheral custom && custom.target() == gate) {
            callback.setReturnValue(false);
            return;
        }

        // The old lazy is invalidated before the field is given a fresh one.
        peripheral.invalidate();
        // The new peripheral is built on the next get; without a gate, it falls back to the
        // standard peripheral with the energy block looked up at that time.
        peripheral = Lazy.of(() -> gate == null
                ? new InterfacePeripheral(interfaceEntity, interfaceEntity.findEnergyBlockEntity())
                : new JourneyPeripheral(interfaceEntity, gate));
        callback.setReturnValue(true);
    }
}
