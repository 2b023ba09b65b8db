// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ComputerBlockEntity extends AbstractComputerBlockEntity {
    private IPeripheral peripheral;

    public ComputerBlockEntity(BlockEntityType<? extends ComputerBlockEntity> type, BlockPos pos, BlockState state, ComputerFamily family) {
        super(type, pos, state, family);
    }

    @Override
    protected ServerComputer createComputer(int id) {
        return new ServerComputer((ServerLevel) getLevel(), getBlockPos(), ServerComputer.properties(id, getFamily()).label(getLabel()).storageCapacity(storageCapacity));
    }

    /** The computer seen as a peripheral by its neighbours. */
    public IPeripheral peripheral() {
        if (peripheral == null) {
            // Unlike CC:Tweaked, where a computer's peripheral offers Lua methods such as turnOn,
            // shutdown, reboot, getID, isOn and getLabel, this stub's peripheral has only its
            // type, identity equality and target.
            peripheral = new IPeripheral() {
                @Override
                public String getType() {
                    return "computer";
                }

                @Override
                public boolean equals(IPeripheral other) {
                    return other == this;
                }

                @Override
                public Object getTarget() {
                    return ComputerBlockEntity.this;
                }
            };
        }
        return peripheral;
    }
}
