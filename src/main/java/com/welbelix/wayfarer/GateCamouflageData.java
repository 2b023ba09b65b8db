/*
 * Keeps the camouflage block for each eligible gate cell and converts it to and from NBT. load
 * goes through set, so saved data is filtered by the same eligibility and appearance rules as a
 * player's click.
 */
package com.welbelix.wayfarer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class GateCamouflageData {
    /**
     * A missing key means the cell has no camouflage.
     */
    private final Map<GateStructure.Cell, BlockState> cells =
        new HashMap<>();

    public BlockState get(final int u, final int v) {
        return cells.get(new GateStructure.Cell(u, v));
    }

    public Map<GateStructure.Cell, BlockState> entries() {
        // Read-only view; every change must go through set.
        return Collections.unmodifiableMap(cells);
    }

    /**
     * Returns false and changes nothing for an ineligible cell or an invalid state; null removes
     * the entry.
     */
    public boolean set(final int u, final int v, final BlockState state) {
        if (!GateCamouflage.eligible(u, v)
            || (state != null && !GateCamouflage.validAppearance(state))) return false;
        final var cell = new GateStructure.Cell(u, v);
        if (state == null) cells.remove(cell);
        else cells.put(cell, state);
        return true;
    }

    // Stores each cell's block id under a "u:v" key; only the block, not its state, is kept.
    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        for (final var entry : cells.entrySet()) {
            tag.putString(entry.getKey().u() + ":" + entry.getKey().v(),
                BuiltInRegistries.BLOCK.getKey(entry.getValue().getBlock()).toString());
        }
        return tag;
    }

    public void load(final CompoundTag tag) {
        // Clearing first means cells missing from the tag end up uncamouflaged.
        cells.clear();
        for (final var cell : GateStructure.CELLS) {
            if (!GateCamouflage.eligible(cell.u(), cell.v())) continue;
            // Only keys for eligible cells are read. An id that fails to parse is skipped, and a
            // block that set rejects leaves the cell empty; each restored state is the block's
            // default state.
            final ResourceLocation id = ResourceLocation.tryParse(
                tag.getString(cell.u() + ":" + cell.v()));
            if (id != null) set(cell.u(), cell.v(),
                BuiltInRegistries.BLOCK.get(id).defaultBlockState());
        }
    }
}
