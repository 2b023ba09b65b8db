// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import net.minecraft.nbt.CompoundTag;

/** A saved sub-level: its id, pose and plot with the plot's blocks and block entities. */
public record SubLevelData(CompoundTag fullTag) {
}
