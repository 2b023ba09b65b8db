// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.dhd;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.init.BlockEntityInit;
import net.povstalec.sgjourney.common.sgjourney.dhd.SGJourneyBlockEntityDHD;

public class MilkyWayDHDEntity extends AbstractDHDEntity<SGJourneyBlockEntityDHD<MilkyWayDHDEntity>> {
    public MilkyWayDHDEntity(BlockPos pos, BlockState state) {
        super(BlockEntityInit.MILKY_WAY_DHD.get(), pos, state);
    }

    @Override
    protected SGJourneyBlockEntityDHD<MilkyWayDHDEntity> fetchDHD() {
        return new SGJourneyBlockEntityDHD<>(this);
    }
}
