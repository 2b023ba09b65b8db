/*
 * Menu for the Tau'ri crystal interface, built on SGJourney's InterfaceMenu, which holds the
 * interface block entity. It adds read access to the position, network frequency and getGdoCode
 * value. It skips energy-target updates that change nothing and replaces the validity check with
 * its own level, block entity and distance test.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkFrequencyDevice;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AdvancedCrystalInterfaceEntity;
import net.povstalec.sgjourney.common.blockstates.InterfaceMode;
import net.povstalec.sgjourney.common.menu.InterfaceMenu;

public class TauriCrystalInterfaceMenu extends InterfaceMenu<AdvancedCrystalInterfaceEntity>
{
    public TauriCrystalInterfaceMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData)
    {
        this(containerId, playerInventory, resolveInterface(playerInventory, extraData));
    }

    public TauriCrystalInterfaceMenu(int containerId, Inventory playerInventory, AdvancedCrystalInterfaceEntity interfaceEntity)
    {
        super(ModMenus.TAURI_CRYSTAL_INTERFACE.get(), containerId, playerInventory, interfaceEntity);
    }

    public BlockPos getBlockEntityPos()
    {
        return blockEntity.getBlockPos();
    }

    /**
     * Falls back to DialingNetworkFrequencyDevice.DEFAULT_FREQUENCY when the entity is an
     * AdvancedCrystalInterfaceEntity but not a TauriCrystalInterfaceEntity. getGdoCode likewise
     * falls back to an empty string.
     */
    public int getNetworkFrequency()
    {
        return blockEntity instanceof TauriCrystalInterfaceEntity interfaceEntity
                ? interfaceEntity.getNetworkFrequency()
                : DialingNetworkFrequencyDevice.DEFAULT_FREQUENCY;
    }

    public String getGdoCode()
    {
        return blockEntity instanceof TauriCrystalInterfaceEntity interfaceEntity
                ? interfaceEntity.getGdoCode()
                : "";
    }

    /**
     * Accepts the entity only if it is an AdvancedCrystalInterfaceEntity and its block state is
     * the Tau'ri crystal interface block. Anything else throws, and the menu does not open.
     */
    private static AdvancedCrystalInterfaceEntity resolveInterface(Inventory playerInventory, FriendlyByteBuf extraData)
    {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());

        if(blockEntity instanceof AdvancedCrystalInterfaceEntity interfaceEntity
                && blockEntity.getBlockState().is(ModBlocks.TAURI_CRYSTAL_INTERFACE.get()))
            return interfaceEntity;

        throw new IllegalStateException("Tau'ri Crystal Interface block entity is missing");
    }

    /**
     * Skips the update when neither the energy target nor the mode has changed.
     */
    @Override
    public void setEnergyTargetAndMode(long energyTarget, InterfaceMode mode)
    {
        if(energyTarget == getEnergyTarget() && mode == getMode())
            return;

        super.setEnergyTargetAndMode(energyTarget, mode);
    }

    @Override
    public boolean stillValid(Player player)
    {
        Level level = blockEntity.getLevel();
        BlockPos pos = blockEntity.getBlockPos();

        // Returns false when the entity has no level or the player is in another level, so the
        // distance test never compares positions across dimensions.
        if(level == null || player.level() != level)
            return false;

        // The entity at the position is looked up again, so breaking or replacing the block closes
        // the menu.
        if(!(level.getBlockEntity(pos) instanceof TauriCrystalInterfaceEntity))
            return false;

        // Distance is measured to the centre of the block. 256.0 is 16 squared, so the player must
        // stay within 16 blocks.
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 256.0D;
    }
}
