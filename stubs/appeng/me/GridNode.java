// Stand-in for AE2 (not the real code): only what this mod uses.
package appeng.me;

import net.minecraft.nbt.CompoundTag;

/** A grid node: its saved "proxy" data is kept until it joins a grid; no grids form in this build. */
public class GridNode {
    private Object myGrid;
    private CompoundTag savedData;

    void loadFromNBT(CompoundTag tag) {
        if (tag.contains("proxy")) savedData = tag.getCompound("proxy");
    }
}
