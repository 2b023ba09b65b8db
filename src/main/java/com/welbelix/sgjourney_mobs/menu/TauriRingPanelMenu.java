package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;

/**
 * Slotless menu of a Tau'ri ring panel. Both sides build it from the panel position; the six
 * destinations, their labels and button states live on the panel, which the server keeps current
 * and the client receives through ClientboundTauriRingPanelUpdatePacket.
 */
public class TauriRingPanelMenu extends AbstractContainerMenu
{
    public static final int DESTINATIONS = TauriRingPanelEntity.BUTTONS;

    private final TauriRingPanelEntity panel;

    public TauriRingPanelMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData)
    {
        // The server builds its menu from the same buffer the client gets, so both resolve the
        // panel from the level they run in.
        this(containerId, playerInventory, resolvePanel(playerInventory, extraData));
    }

    public TauriRingPanelMenu(int containerId, Inventory playerInventory, TauriRingPanelEntity panel)
    {
        super(ModMenus.TAURI_RING_PANEL.get(), containerId);
        this.panel = panel;
    }

    private static TauriRingPanelEntity resolvePanel(Inventory playerInventory, FriendlyByteBuf extraData)
    {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());

        if(blockEntity instanceof TauriRingPanelEntity ringPanel)
            return ringPanel;

        throw new IllegalStateException("Tau'ri Ring Panel block entity is missing");
    }

    public BlockPos getBlockEntityPos()
    {
        return panel.getBlockPos();
    }

    /**
     * The panel this menu shows. On the client, update packets are written into it.
     */
    public BlockEntity panel()
    {
        return panel;
    }

    /**
     * The button at this index (0 to 5), or null when the panel has fewer destinations.
     */
    public TransporterControllerButton<?> getButton(int index)
    {
        return panel.getButtonAt(index);
    }

    /**
     * What the destination button shows: the player's label when one is set, otherwise the
     * ring's own name.
     */
    public Component getDestinationName(int index)
    {
        String label = getCustomLabel(index);
        if(!label.isBlank())
            return Component.literal(label);

        return index >= 0 && index < panel.ringsName.size() ? panel.ringsName.get(index) : Component.empty();
    }

    public String getCustomLabel(int index)
    {
        return panel.getCustomLabel(index);
    }

    /**
     * The destination identity the client saw; requests carry it so a list that changed in
     * between is not acted on.
     */
    public CompoundTag buttonIdentity(int index)
    {
        return panel.buttonIdentity(index);
    }

    public boolean canRename(int index)
    {
        return panel.canRename(index);
    }

    /**
     * Server side of ServerboundTauriRingPanelUpdatePacket: sends the rings to destination number.
     */
    public void activateServer(int number, CompoundTag expected)
    {
        if(number < 0 || number >= DESTINATIONS)
            return;

        panel.activateServer(number, expected);
    }

    /**
     * Server side of ServerboundRenameRingDestinationPacket.
     */
    public void renameServer(int index, String label, CompoundTag expected)
    {
        if(index < 0 || index >= DESTINATIONS)
            return;

        panel.renameServer(index, label, expected);
    }

    @Override
    public boolean stillValid(Player player)
    {
        Level level = panel.getLevel();
        BlockPos pos = panel.getBlockPos();

        if(level == null || player.level() != level || level.getBlockEntity(pos) != panel)
            return false;

        // 64 is 8 squared, the usual reach for a block menu.
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        // There are no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }
}
