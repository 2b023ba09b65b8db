/*
 * Rewrites the stored chunk sections of an aircraft's plot so they sit at new vertical positions
 * within a dimension of a given height. For every chunk under plot/chunks, remap moves each
 * section key by (source - target) / 16. It copies each section compound into a fresh map and
 * removes the chunk's heightmaps.
 */
package com.welbelix.wayfarer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class AircraftPlotSections {
    private AircraftPlotSections() {
    }

    static void remap(CompoundTag aircraft, int source, int target, int height) {
        // All three values must be multiples of 16 so the shift is a whole number of sections, and
        // height must be positive.
        if ((source & 15) != 0 || (target & 15) != 0 || height <= 0 || (height & 15) != 0) {
            throw new IllegalArgumentException("Unsupported aircraft dimension height");
        }
        CompoundTag chunks = aircraft.getCompound("plot").getCompound("chunks");
        // Division is exact here; for example source -64 and target 0 give delta -4, so section
        // "5" becomes "1".
        int delta = (source - target) / 16;
        for (String key : chunks.getAllKeys()) {
            CompoundTag chunk = chunks.getCompound(key);
            CompoundTag oldSections = chunk.getCompound("sections");
            // A fresh compound is built so shifted keys cannot overwrite not-yet-visited old keys
            // during the loop.
            CompoundTag sections = new CompoundTag();
            for (String id : oldSections.getAllKeys()) {
                // A non-numeric key throws NumberFormatException, and addExact throws rather than
                // wrapping on overflow.
                int section = Math.addExact(Integer.parseInt(id), delta);
                // Valid indices run from 0 to height/16 - 1, so height 384 allows 0 through 23.
                if (section < 0 || section >= height / 16) {
                    throw new IllegalStateException("Aircraft storage blocks are outside the destination dimension height");
                }
                if (!oldSections.contains(id, Tag.TAG_COMPOUND)) {
                    throw new IllegalStateException("Invalid aircraft section data");
                }
                sections.put(Integer.toString(section), oldSections.getCompound(id).copy());
            }
            chunk.put("sections", sections);
            chunk.remove("heightmaps");
        }
    }
}
