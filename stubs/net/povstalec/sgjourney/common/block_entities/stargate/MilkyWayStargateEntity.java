// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.stargate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyBlockEntityStargate;

public class MilkyWayStargateEntity extends RotatingStargateEntity<SGJourneyBlockEntityStargate<MilkyWayStargateEntity>> {
    public MilkyWayStargateEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public StargateInfo.Gen getGeneration() {
        return StargateInfo.Gen.GEN_2;
    }

    protected boolean chevronOpen;

    public StargateInfo.FeedbackMessage openChevron() {
        if (isConnected())
            return StargateInfo.Feedback.ENCODE_WHEN_CONNECTED.withInfo();
        chevronOpen = true;
        return StargateInfo.Feedback.NONE.withInfo();
    }

    // Closing the open chevron locks the current symbol in.
    public StargateInfo.FeedbackMessage closeChevron() {
        if (!chevronOpen)
            return StargateInfo.Feedback.NONE.withInfo();
        chevronOpen = false;
        return encodeChevron();
    }
}
