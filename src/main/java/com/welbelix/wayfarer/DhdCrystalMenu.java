/*
 * Serves the crystal screen of a DHD and ships four numeric readings to the client through twelve
 * 16-bit data slots. On the server, readings computes each word from the DHD's energy and its
 * components' Stargate values; on the client, a plain SimpleContainerData receives the synced
 * words and number() reassembles them. Slots 0–3 and 4–7 carry 64-bit energies, slots 8–9 and
 * 10–11 carry 32-bit times.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.povstalec.sgjourney.common.menu.dhd.DHDCrystalMenu;

public final class DhdCrystalMenu extends DHDCrystalMenu<DhdComponents> {
    public final DhdBlockEntity dhd;
    private final ContainerData readings;
    private static final int DATA_COUNT = 12;

    public DhdCrystalMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The client reads the block position sent with the menu and fails at once if no
        // DhdBlockEntity is there.
        this(id, inventory, requireDhd(inventory, buf.readBlockPos()));
    }

    public DhdCrystalMenu(int id, Inventory inventory, DhdBlockEntity dhd) {
        super((MenuType) Wayfarer.DHD_CRYSTAL_MENU.get(), id, inventory, dhd.hardware());
        this.dhd = dhd;
        readings = level.isClientSide ? new SimpleContainerData(DATA_COUNT) : new ContainerData() {
            @Override public int get(int i) {
                long value = i < 4 ? dhd.power.getTrueEnergyStored()
                        : i < 8 ? blockEntity.getStargateEnergy()
                            : i < 10 ? blockEntity.getStargateOpenTime() : blockEntity.getStargateTimeSinceLastTraveler();
                // Splits the value into 16-bit words, low word first; for example an energy of
                // 70000 (0x11170) gives slot 0 = 0x1170, slot 1 = 1 and slots 2–3 = 0. The mask
                // keeps each word in 0–65535.
                return (int) ((value >>> ((i < 8 ? i % 4 : i % 2) * 16)) & 0xFFFF);
            }
            @Override public void set(int i, int value) {}
            @Override public int getCount() { return DATA_COUNT; }
        };
        addDataSlots(readings);
    }

    private static DhdBlockEntity requireDhd(Inventory inv, BlockPos pos) {
        if (inv.player.level().getBlockEntity(pos) instanceof DhdBlockEntity dhd) return dhd;
        throw new IllegalStateException("Missing SG Mobs DHD at " + pos);
    }

    @Override
    public boolean stillValid(Player player) {
        return player.mayBuild()
                && player.level() == dhd.getLevel() && !dhd.isRemoved()
                && player.level().hasChunkAt(dhd.getBlockPos())
                && player.level().getBlockEntity(dhd.getBlockPos()) == dhd
                && MountedControlDevices.mayInteract(player.level(), player, dhd.getBlockPos())
                && dhd.playerNear(player);
    }

    private long number(int start, int words) {
        long value = 0;
        for (int i = 0; i < words; i++) value |= ((long) readings.get(start + i) & 0xFFFFL) << (i * 16);
        // Reverses the split; a value whose top bit is set would come out negative and is clamped
        // to 0.
        return Math.max(0, value);
    }

    public long getEnergy() { return number(0, 4); }
    public long getStargateEnergy() { return number(4, 4); }
    /**
     * Two words can hold up to 4294967295, so times above Integer.MAX_VALUE are capped before the
     * int cast.
     */
    public int getStargateOpenTime() { return (int) Math.min(Integer.MAX_VALUE, number(8, 2)); }
    public int getStargateTimeSinceLastTraveler() { return (int) Math.min(Integer.MAX_VALUE, number(10, 2)); }
}
