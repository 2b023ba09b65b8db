// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.dhd;

import net.minecraft.core.BlockPos;
import net.povstalec.sgjourney.api.dhd.BlockEntityDHD;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.misc.AutoCache;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

// The DHD side of the DHD-gate link, backed by a DHD block entity.
public class SGJourneyBlockEntityDHD<T extends AbstractDHDEntity<?>> implements BlockEntityDHD<T> {
    protected final T blockEntity;
    protected final AutoCache.Receiver<DHD, DHDControlledStargate> receiverCache;

    public SGJourneyBlockEntityDHD(T blockEntity) {
        this.blockEntity = blockEntity;
        this.receiverCache = new AutoCache.Receiver<>(this, DHDControlledStargate::controllerCache);
    }

    public AutoCache.Receiver<DHD, DHDControlledStargate> receiverCache() {
        return receiverCache;
    }

    @Override
    public T getDHDBlockEntity() {
        return blockEntity;
    }

    @Override
    public BlockPos getBlockPos() {
        return blockEntity.getBlockPos();
    }

    @Override
    public void update() {
        DHDControlledStargate stargate = receiverCache.get();
        if (stargate != null)
            stargate.updateDHD(this);
    }

    @Override
    public void updateFromStargate(Stargate stargate, Address address, boolean connected) {
        blockEntity.updateDHD(stargate instanceof DHDControlledStargate controlled ? controlled : null, address, connected);
    }

    @Override
    public void receiveStargateFeedback(StargateInfo.FeedbackMessage feedback) {
        blockEntity.receiveStargateFeedback(feedback);
    }

    @Override
    public void onDialAttempt(StargateInfo.FeedbackMessage feedback, Address.Immutable address) {
        blockEntity.onDialAttempt(feedback, address);
    }
}
