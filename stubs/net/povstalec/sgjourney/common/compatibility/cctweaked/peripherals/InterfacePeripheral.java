// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.compatibility.cctweaked.peripherals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

// The interface as a computer peripheral: energy target methods and, facing a gate, its basic state.
public class InterfacePeripheral implements IDynamicPeripheral {
    private static final String[] METHODS = {"getEnergy", "getEnergyTarget", "setEnergyTarget", "isStargateConnected",
            "getChevronsEngaged", "disconnectStargate"};

    protected final AbstractInterfaceEntity interfaceEntity;
    protected final BlockEntity energyBlockEntity;
    private final Set<IComputerAccess> computers = ConcurrentHashMap.newKeySet();

    public InterfacePeripheral(AbstractInterfaceEntity interfaceEntity, BlockEntity energyBlockEntity) {
        this.interfaceEntity = interfaceEntity;
        this.energyBlockEntity = energyBlockEntity;
    }

    @Override
    public String getType() {
        return interfaceEntity.getInterfaceType().name().toLowerCase(java.util.Locale.ROOT) + "_interface";
    }

    @Override
    public boolean equals(IPeripheral other) {
        return other instanceof InterfacePeripheral peripheral && peripheral.interfaceEntity == interfaceEntity;
    }

    @Override
    public void attach(IComputerAccess computer) {
        computers.add(computer);
    }

    @Override
    public void detach(IComputerAccess computer) {
        computers.remove(computer);
    }

    public void queueEvent(String event, Object... arguments) {
        for (IComputerAccess computer : computers) {
            Object[] withName = new Object[arguments.length + 1];
            withName[0] = computer.getAttachmentName();
            System.arraycopy(arguments, 0, withName, 1, arguments.length);
            computer.queueEvent(event, withName);
        }
    }

    @Override
    public String[] getMethodNames() {
        return METHODS.clone();
    }

    @Override
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments arguments) throws LuaException {
        AbstractStargateEntity<?> gate = energyBlockEntity instanceof AbstractStargateEntity<?> found ? found : null;
        switch (method) {
            case 0:
                return MethodResult.of(interfaceEntity.getEnergyStorage().getTrueEnergyStored());
            case 1:
                return MethodResult.of(interfaceEntity.getEnergyTarget());
            case 2:
                interfaceEntity.setEnergyTarget(arguments.getLong(0));
                return MethodResult.of();
            case 3:
                return MethodResult.of(gate != null && gate.isConnected());
            case 4:
                return MethodResult.of(gate == null ? 0 : gate.getChevronsEngaged());
            case 5:
                if (gate == null)
                    throw new LuaException("No Stargate attached");
                StargateInfo.FeedbackMessage feedback = gate.disconnectStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT.withInfo());
                return MethodResult.of(feedback.feedback().getCode(), feedback.feedback().getMessage());
            default:
                throw new LuaException("Unknown method");
        }
    }
}
