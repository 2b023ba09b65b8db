// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.tech_interface;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.block_entities.tech.EnergyBlockEntity;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;
import net.povstalec.sgjourney.common.compatibility.cctweaked.peripherals.InterfacePeripheral;
import net.povstalec.sgjourney.common.compatibility.cctweaked.peripherals.InterfacePeripheralWrapper;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

// A block facing an energy block (usually a gate): feeds it up to an energy target and reports to computers.
public abstract class AbstractInterfaceEntity extends EnergyBlockEntity {
    public enum InterfaceType {
        BASIC,
        CRYSTAL,
        ADVANCED_CRYSTAL;

        public boolean hasCrystalMethods() {
            return this != BASIC;
        }

        public boolean hasAdvancedCrystalMethods() {
            return this == ADVANCED_CRYSTAL;
        }
    }

    protected final InterfaceType interfaceType;
    protected long energyTarget;
    public int signalStrength;
    protected EnergyBlockEntity energyBlockEntity;
    protected InterfacePeripheralWrapper peripheralWrapper;

    public AbstractInterfaceEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, InterfaceType interfaceType) {
        super(type, pos, state);
        this.interfaceType = interfaceType;
    }

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public Direction getDirection() {
        BlockState state = getBlockState();
        return state.hasProperty(AbstractInterfaceBlock.FACING) ? state.getValue(AbstractInterfaceBlock.FACING) : Direction.NORTH;
    }

    public EnergyBlockEntity findEnergyBlockEntity() {
        if (level == null)
            return null;
        energyBlockEntity = level.getBlockEntity(worldPosition.relative(getDirection())) instanceof EnergyBlockEntity found ? found : null;
        return energyBlockEntity;
    }

    public EnergyBlockEntity getEnergyBlockEntity() {
        if (energyBlockEntity == null || energyBlockEntity.isRemoved())
            return findEnergyBlockEntity();
        return energyBlockEntity;
    }

    public long getEnergyTarget() {
        return energyTarget;
    }

    public void setEnergyTarget(long energyTarget) {
        this.energyTarget = energyTarget;
        setChanged();
    }

    @Override
    public long getMaxEnergyDeplete() {
        return getMaxEnergyExtract();
    }

    @Override
    public long getEnergyCapacity() {
        return 5_000_000L;
    }

    @Override
    public long getMaxEnergyReceive() {
        return 100_000L;
    }

    @Override
    public long getMaxEnergyExtract() {
        return 100_000L;
    }

    public int getStargateOpenTime() {
        return getEnergyBlockEntity() instanceof AbstractStargateEntity<?> gate ? gate.getOpenTime() : 0;
    }

    public int getStargateTimeSinceLastTraveler() {
        return getEnergyBlockEntity() instanceof AbstractStargateEntity<?> gate && gate.getStargate() != null
                ? gate.getStargate().getTimeSinceLastTraveler() : 0;
    }

    public long getEnergyBlockEnergy() {
        EnergyBlockEntity energy = getEnergyBlockEntity();
        return energy == null ? 0 : energy.getEnergyStorage().getTrueEnergyStored();
    }

    public void setIrisMotion(IrisStargateEntity<?> stargate, IrisInfo.IrisMotion motion) {
        if (stargate != null)
            stargate.irisInfo().setIrisMotion(motion);
    }

    public InterfacePeripheralWrapper getPeripheralWrapper() {
        if (peripheralWrapper == null)
            peripheralWrapper = new InterfacePeripheralWrapper(this);
        return peripheralWrapper;
    }

    public void queueEvent(String event, Object... arguments) {
        if (peripheralWrapper != null && peripheralWrapper.getPeripheral().get() instanceof InterfacePeripheral peripheral)
            peripheral.queueEvent(event, arguments);
    }

    // Feeds the energy block up to the energy target.
    public static void tick(Level level, BlockPos pos, BlockState state, AbstractInterfaceEntity entity) {
        if (level.isClientSide())
            return;
        EnergyBlockEntity target = entity.getEnergyBlockEntity();
        if (target != null) {
            long need = Math.min(Math.max(0, entity.getEnergyTarget() - target.getEnergyStorage().getTrueEnergyStored()), entity.getMaxEnergyDeplete());
            long available = entity.energyStorage.depleteEnergy(need, true);
            long accepted = target.getEnergyStorage().receiveLongEnergy(available, false);
            entity.energyStorage.depleteEnergy(accepted, false);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        energyTarget = tag.getLong("energy_target");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putLong("energy_target", energyTarget);
    }
}
