// Stand-in for AE2 (not the real code): only what this mod uses.
package appeng.me;

import net.minecraft.nbt.CompoundTag;

/** Holds a block entity's grid node: the loaded data waits in initData until the node is made. */
public class ManagedGridNode {
    private InitData initData = new InitData();
    private GridNode node;

    public GridNode getNode() {
        return node;
    }

    public void loadFromNBT(CompoundTag tag) {
        if (node == null) initData.data = tag.copy();
        else node.loadFromNBT(tag);
    }

    public void create() {
        if (node != null) return;
        node = new GridNode();
        if (initData.data != null) node.loadFromNBT(initData.data);
        initData = null;
    }

    private static final class InitData {
        private CompoundTag data;
    }
}
