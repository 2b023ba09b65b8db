// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.compatibility.cctweaked.peripherals;

import dan200.computercraft.api.peripheral.IPeripheral;
import net.neoforged.neoforge.common.util.Lazy;
import net.povstalec.sgjourney.common.block_entities.tech.EnergyBlockEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;

// Holds the interface's peripheral, rebuilt when the block it faces changes.
public class InterfacePeripheralWrapper {
    private final AbstractInterfaceEntity interfaceEntity;
    private Lazy<IPeripheral> peripheral;
    private EnergyBlockEntity energyBlockEntity;

    public InterfacePeripheralWrapper(AbstractInterfaceEntity interfaceEntity) {
        this.interfaceEntity = interfaceEntity;
        this.energyBlockEntity = interfaceEntity.findEnergyBlockEntity();
        this.peripheral = Lazy.of(() -> createPeripheral(interfaceEntity, energyBlockEntity));
    }

    public static InterfacePeripheral createPeripheral(AbstractInterfaceEntity interfaceEntity, EnergyBlockEntity energyBlockEntity) {
        return new InterfacePeripheral(interfaceEntity, energyBlockEntity);
    }

    public Lazy<IPeripheral> getPeripheral() {
        return peripheral;
    }

    public boolean resetInterface() {
        EnergyBlockEntity current = interfaceEntity.findEnergyBlockEntity();
        if (current == energyBlockEntity)
            return false;
        energyBlockEntity = current;
        peripheral.invalidate();
        peripheral = Lazy.of(() -> createPeripheral(interfaceEntity, current));
        return true;
    }
}
