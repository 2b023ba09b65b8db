// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.stargate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyBlockEntityStargate;

public class UniverseStargateEntity extends RotatingStargateEntity<SGJourneyBlockEntityStargate<UniverseStargateEntity>> {
    public UniverseStargateEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public StargateInfo.Gen getGeneration() {
        return StargateInfo.Gen.GEN_1;
    }
}
