/*
 * Exposes a Dialing Computer block entity to ComputerCraft Lua scripts as a peripheral that reads
 * the dialing state, lists cartouches with their synced addresses and asks the computer to dial
 * one. Each Lua function runs on the main thread and calls checkAvailable first, so a script
 * holding a stale peripheral gets a Lua error. Slot numbers are 1-based in Lua and 0-based in the
 * block entity.
 */
package com.welbelix.sgjourney_mobs.compat;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class DialingComputerPeripheral implements IPeripheral {

    private final DialingComputerBlockEntity computer;

    private DialingComputerPeripheral(DialingComputerBlockEntity computer) {
        this.computer = computer;
    }

    /** Exposes every Dialing Computer as a ComputerCraft peripheral on all sides. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                PeripheralCapability.get(),
                ModBlockEntities.DIALING_COMPUTER.get(),
                (computer, side) -> new DialingComputerPeripheral(computer));
    }

    @Override
    public String getType() {
        return "sgmobs_dialing_computer";
    }

    @Override
    public boolean equals(IPeripheral other) {
        return other instanceof DialingComputerPeripheral peripheral && computer == peripheral.computer;
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Object> getDialingStatus() throws LuaException {
        checkAvailable();
        var dial = computer.getDialingStatus();
        // The status enum name is lower-cased with the root locale, so the string does not vary
        // with the system language.
        return Map.of("status", dial.status().name().toLowerCase(Locale.ROOT),
                "dialing", dial.dialing(), "paused", dial.paused(),
                "activeSlot", dial.activeSlot() + 1,
                "symbolsEncoded", dial.symbolsEncoded(),
                "address", Arrays.stream(dial.address()).boxed().toList(),
                "connected", dial.connected(), "outgoing", dial.outgoing(),
                "wormholeOpen", dial.wormholeOpen());
    }

    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getCartouches() throws LuaException {
        checkAvailable();
        var inventory = computer.getCartouches();
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSlots(); ++slot) {
            ItemStack stack = inventory.getStackInSlot(slot);
            // Empty slots are left out, so list positions need not match slot numbers; each entry
            // carries its own 1-based slot.
            if (stack.isEmpty()) continue;
            int[] address = computer.getSyncedAddress(slot);
            entries.add(Map.of(
                    "slot", slot + 1,
                    "name", DialingComputerCartouche.displayName(
                            stack, computer.getSyncedDestinationName(slot), slot),
                    "address", Arrays.stream(address).boxed().toList(),
                    "programmed", address.length > 0));
        }
        return entries;
    }

    @LuaFunction(mainThread = true)
    public final Object[] dialCartouche(IArguments arguments) throws LuaException {
        checkAvailable();
        double slotNumber = arguments.getDouble(0);
        // Only whole numbers from 1 to 40 pass: 0 and 3.5 are rejected, while 40 becomes index 39.
        if (slotNumber < 1D || slotNumber > 40D
                || slotNumber != (int) slotNumber) {
            return new Object[]{false, "invalid_slot"};
        }

        Map<?, ?> selected = arguments.getTable(1);
        // size counts every key, so a table with gaps or non-numeric keys fails the index lookups
        // below.
        if (selected.isEmpty() || selected.size() > 9) return new Object[]{false, "invalid_address"};
        int[] expectedAddress = new int[selected.size()];
        for (int index = 0; index < expectedAddress.length; ++index) {
            // Lua tables arrive with double keys; fall back to integer keys.
            Object value = selected.get((double) (index + 1));
            if (value == null) value = selected.get(index + 1);
            // 12.0 is accepted as 12, while 12.5, or a value beyond int range that intValue
            // clamps, fails the comparison.
            if (!(value instanceof Number symbol) || symbol.doubleValue() != symbol.intValue()) {
                return new Object[]{false, "invalid_address"};
            }
            expectedAddress[index] = symbol.intValue();
        }

        // Only the result string started counts as success; the string is returned in every case
        // so a script can see why a dial was refused.
        String result = computer.requestPeripheralDial((int) slotNumber - 1, expectedAddress);
        return new Object[]{result.equals("started"), result};
    }

    private void checkAvailable() throws LuaException {
        // A block entity with no level or a client-side level is rejected too.
        if (computer.isRemoved() || !(computer.getLevel() instanceof ServerLevel)) {
            throw new LuaException("Dialing Computer is no longer available");
        }
    }
}
