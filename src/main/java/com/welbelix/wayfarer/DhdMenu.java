/*
 * Main DHD screen menu with no item slots that exposes the DHD's state through 23 synced data
 * slots. The server constructor binds the real block entity and its data. The client constructor
 * reads the position and a style byte from the buffer, starts with an empty SimpleContainerData
 * and leaves serverDhd null. Button clicks run only on the server and go to the DHD's action
 * handler. For Puddle Jumper style, the gate picker reply is re-sent when the DHD's selected gate
 * changes.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;
import com.welbelix.wayfarer.core.DhdStyle;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class DhdMenu extends AbstractContainerMenu {
    public final UUID gatePickerToken = UUID.randomUUID();
    public long gatePickerRequestAt = -1000L;
    public GatePickerPayload.Reply gateChoices;
    private final Player viewer;
    public final BlockPos pos;
    public final boolean asgard;
    public final boolean pegasus;
    public final DhdStyle style;
    private final ContainerData data;
    private final DhdBlockEntity serverDhd;

    public DhdBlockEntity gatePickerDevice() { return serverDhd; }

    public DhdMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The read order must match the buffer's contents: block position first, then the style id
        // as an unsigned byte.
        this(id, inv, buf.readBlockPos(), DhdStyle.fromId(buf.readUnsignedByte()), null, new SimpleContainerData(23));
    }

    public DhdMenu(int id, Inventory inv, DhdBlockEntity dhd) {
        this(id, inv, dhd.getBlockPos(), dhd.style(), dhd, dhd.data);
    }

    private DhdMenu(int id, Inventory inv, BlockPos blockPos, DhdStyle dhdStyle, DhdBlockEntity blockEntity, ContainerData containerData) {
        super(Wayfarer.DHD_MENU.get(), id);
        pos = blockPos;
        viewer = inv.player;
        style = dhdStyle;
        asgard = dhdStyle == DhdStyle.ASGARD;
        pegasus = dhdStyle == DhdStyle.PEGASUS;
        serverDhd = blockEntity;
        data = containerData;
        addDataSlots(containerData);
    }

    /**
     * Data layout: 1 key count, 2–10 up to nine keys, 11 status, 12–15 and 16–19 the DHD and gate
     * energies as 16-bit words low first, 20 iris state, 21 iris motion, 22 supergate flag.
     */
    public boolean supergateController() { return data.get(22) != 0; }
    public int count() { return data.get(1); }
    /**
     * Indices outside 0–8 give -1 instead of reading a neighbouring field.
     */
    public int key(int i) { return i >= 0 && i < 9 ? data.get(i + 2) : -1; }
    public int status() { return data.get(11); }
    private long energy(int first) {
        long value = 0;
        for (int i = 0; i < 4; i++) value |= ((long) data.get(first + i) & 0xFFFFL) << (i * 16);
        return Math.max(0, value);
    }
    public long dhdEnergy() { return energy(12); }
    public long gateEnergy() { return energy(16); }
    /** @return whether the Stargate has an installed Iris */
    public boolean hasIris() { return data.get(20) > 0; }
    /** @return the Iris motion progress */
    public int irisProgress() { return Math.max(0, data.get(20) - 1); }
    public int irisMotion() { return data.get(21); }
    /**
     * Only the first count() keys are checked, so stale values past the count are ignored; with
     * count 2 and keys 5 and 9, selected(5) is true.
     */
    public boolean selected(int k) { for (int i = 0; i < count(); i++) if (key(i) == k) return true; return false; }

    @Override
    public boolean stillValid(Player player) {
        // On the client serverDhd is null, so the identity check is skipped and only a DHD of the
        // same style at pos is required.
        return player.mayBuild()
                && MountedControlDevices.mayInteract(player.level(), player, pos)
                && player.level().hasChunkAt(pos)
                && player.level().getBlockEntity(pos) instanceof DhdBlockEntity nearby && nearby.playerNear(player)
                && player.level().getBlockEntity(pos) instanceof DhdBlockEntity dhd
                && dhd.style() == style && (serverDhd == null || dhd == serverDhd);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Rejected on the client and for a player who no longer passes stillValid; after the
        // action, changes are broadcast at once so the screen updates.
        if (serverDhd == null || !stillValid(player)) return false;
        serverDhd.action(player, button);
        broadcastChanges();
        return true;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (serverDhd != null && gateChoices != null && viewer instanceof ServerPlayer player
                && player.containerMenu == this && style == DhdStyle.PUDDLE_JUMPER) {
            // A fresh reply is sent only after an earlier reply exists and the DHD's selected gate
            // no longer matches it, and only while this Puddle Jumper menu is still open for that
            // player.
            if (!Objects.equals(gateChoices.selected(), serverDhd.selectedGatePosition())
                    && stillValid(player)) {
                GatePickerPayload.reply(player, this, "Linked gate changed. Highlighted in cyan.");
            }
        }
    }

    /**
     * Shift-clicking moves nothing, since the menu adds no slots.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
