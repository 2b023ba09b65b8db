// Stand-in for AE2 (not the real code): only what this mod uses.
package appeng.blockentity.qnb;

import appeng.AppEngStandIn;
import appeng.me.ManagedGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A quantum ring part: its grid node is made when it is loaded into a level, from the data it was loaded with. */
public class QuantumBridgeBlockEntity extends BlockEntity {
    private final ManagedGridNode mainNode = new ManagedGridNode();

    public QuantumBridgeBlockEntity(BlockPos pos, BlockState state) {
        super(AppEngStandIn.QUANTUM_RING_ENTITY.get(), pos, state);
    }

    public ManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public void onLoad() {
        mainNode.create();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        mainNode.loadFromNBT(tag);
    }
}
