/*
 * Holds the server-side contents and stored energy of a handheld dialer item. Its 15-slot
 * inventory is laid out as slots 0–3 cartouches, 4 a large control crystal, 5–12 small crystals,
 * 13 an energy core or chargeable item, and 14 fuel rods. The inventory and the energy value are
 * written under "personal_dialer" in the owner stack's custom data. Saving is suppressed while
 * loading; afterwards each slot change and each successful charge writes back. crystals()
 * summarises slots 4–12 into dialing settings, and charge() moves energy in from slot 13.
 */
package com.welbelix.sgjourney_mobs.handheld;

import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;
import net.povstalec.sgjourney.common.config.CommonDHDConfig;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.items.NaquadahFuelRodItem;
import net.povstalec.sgjourney.common.items.crystals.AbstractCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.CommunicationCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.ControlCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.EnergyCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.MemoryCrystalItem;
import net.povstalec.sgjourney.common.items.crystals.TransferCrystalItem;
import net.povstalec.sgjourney.common.items.energy_cores.IEnergyCore;

public final class PersonalDialerState {
    /**
     * The player's stack itself, updated in place by save.
     */
    public final ItemStack owner;
    private final ServerPlayer player;
    /**
     * True only inside the constructor, so deserialising the inventory does not trigger a save of
     * half-loaded state.
     */
    private boolean loading;
    public long energy;
    public final ItemStackHandler inventory = new ItemStackHandler(15) {
        @Override protected void onContentsChanged(int slot) { if (!loading) save(); }
        // Fuel rods stack to 64, and every other slot holds one item.
        @Override public int getSlotLimit(int slot) { return slot == 14 ? 64 : 1; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return accepts(slot, stack); }
    };

    public PersonalDialerState(ServerPlayer player, ItemStack stack) {
        this.player = player;
        this.owner = stack;
        this.loading = true;
        // When the custom data or key is missing, this yields an empty compound, so the inventory
        // stays empty and energy reads 0.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("personal_dialer");
        if (tag.contains("inventory")) inventory.deserializeNBT(player.registryAccess(), tag.getCompound("inventory"));
        // Clamps stored energy to 0 through the current configured capacity.
        energy = Math.max(0L, Math.min(capacity(), tag.getLong("energy")));
        loading = false;
    }

    public static boolean accepts(int slot, ItemStack stack) {
        if (slot < 4) return DialingComputerCartouche.isCartouche(stack);
        if (slot == 4) return stack.getItem() instanceof ControlCrystalItem c && c.isLarge();
        // Slots 5–12 take small crystals of five kinds only.
        if (slot < 13) return stack.getItem() instanceof AbstractCrystalItem c && !c.isLarge() && (c instanceof ControlCrystalItem || c instanceof EnergyCrystalItem || c instanceof TransferCrystalItem || c instanceof CommunicationCrystalItem || c instanceof MemoryCrystalItem);
        // Slot 13 takes an energy core or any item exposing an energy-storage capability.
        if (slot == 13) return stack.getItem() instanceof IEnergyCore || stack.getCapability(Capabilities.EnergyStorage.ITEM) != null;
        return slot == 14 && stack.getItem() instanceof NaquadahFuelRodItem;
    }

    /**
     * Read from config on every call, so a config change applies immediately.
     */
    public long capacity() { return CommonDHDConfig.milky_way_dhd_energy_buffer_capacity.get(); }

    public void save() {
        // Works on a copy of all custom data and replaces only the "personal_dialer" key, keeping
        // other keys.
        CompoundTag root = owner.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag tag = new CompoundTag();
        tag.putLong("energy", energy);
        tag.put("inventory", inventory.serializeNBT(player.registryAccess()));
        root.put("personal_dialer", tag);
        // Writes the component and marks the inventory changed only when the data actually
        // differs.
        if (!root.equals(owner.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag())) {
            owner.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
            player.getInventory().setChanged();
        }
    }

    public record Crystals(boolean control, int range, long target, long transfer, boolean restricted, Set<Integer> networks) {}
    public Crystals crystals() {
        // The base range is 16, and communication crystals without a frequency add to it.
        int range = 16, ec = 0, eac = 0, tc = 0, tac = 0;
        long target = 0, transfer = 0;
        boolean restricted = false;
        Set<Integer> networks = new HashSet<>();
        for (int i = 5; i < 13; i++) {
            ItemStack s = inventory.getStackInSlot(i);
            if (s.getItem() instanceof EnergyCrystalItem c) { ec++; if (c instanceof EnergyCrystalItem.Advanced) eac++; target += c.energyTargetIncrease(); }
            if (s.getItem() instanceof TransferCrystalItem c) { tc++; if (c instanceof TransferCrystalItem.Advanced) tac++; transfer += c.getMaxTransfer(); }
            if (s.getItem() instanceof ControlCrystalItem) restricted = true;
            // A communication crystal with a frequency joins that network instead of extending
            // range. The else belongs to the inner if.
            if (s.getItem() instanceof CommunicationCrystalItem c) if (CommunicationCrystalItem.hasFrequency(s)) networks.add(CommunicationCrystalItem.getFrequency(s)); else range += c.getRangeIncrease();
        }
        // ec - eac counts the basic energy crystals. Four basic or three advanced ones replace the
        // summed target with the stargate energy capacity. Transfer crystals follow the same rule.
        if (ec - eac >= 4 || eac >= 3) target = CommonStargateConfig.stargate_energy_capacity.get();
        if (tc - tac >= 4 || tac >= 3) transfer = CommonDHDConfig.milky_way_dhd_max_energy_extract.get();
        // Range is clamped to 16–128. The control flag comes only from a large control crystal in
        // slot 4, while restricted comes from one in slots 5–12.
        return new Crystals(inventory.getStackInSlot(4).getItem() instanceof ControlCrystalItem c && c.isLarge(), Math.min(128, Math.max(16, range)), Math.max(0, target), Math.max(0, transfer), restricted, networks);
    }

    public void charge() {
        long room = capacity() - energy;
        // Returns when the buffer is full or over.
        if (room <= 0) return;
        ItemStack core = inventory.getStackInSlot(13), fuel = inventory.getStackInSlot(14);
        if (core.getItem() instanceof IEnergyCore c) {
            long amount = c.maxGeneratedEnergy(core, fuel);
            // Runs generation only when the core's maximum output fits in the remaining room.
            if (amount > 0 && amount <= room) {
                long generated = c.generateEnergy(core, fuel);
                if (generated > 0) { energy += Math.min(room, generated); save(); }
            }
        } else {
            IEnergyStorage battery = core.getCapability(Capabilities.EnergyStorage.ITEM);
            if (battery != null) {
                long limit = Math.min(room, CommonDHDConfig.milky_way_dhd_max_energy_receive.get());
                // SGJourney storage supports long amounts. Other storages are asked for at most
                // Integer.MAX_VALUE.
                long received = battery instanceof SGJourneyEnergy sg ? sg.extractLongEnergy(limit, false) : battery.extractEnergy((int) Math.min(Integer.MAX_VALUE, limit), false);
                if (received > 0) { energy += received; save(); }
            }
        }
    }
}
