// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.api.stargate;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.api.dhd.DHD;
import net.povstalec.sgjourney.common.misc.AutoCache;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

public interface DHDControlledStargate extends Stargate {
    BlockCapability<DHDControlledStargate, Direction> DHD_CONTROLLED_STARGATE_CAPABILITY_BLOCK = BlockCapability.createSided(
            ResourceLocation.fromNamespaceAndPath("sgjourney", "dhd_controlled_stargate"), DHDControlledStargate.class);

    AutoCache.Sender<DHDControlledStargate, DHD> controllerCache();

    void updateDHD(DHD dhd);

    default StargateInfo.FeedbackMessage dhdEngageSymbol(DHD dhd, int symbol, boolean engage, StargateInfo.ChevronSound sound) {
        StargateInfo.FeedbackMessage feedback = directEngageSymbol(symbol, engage, sound);
        dhd.receiveStargateFeedback(feedback);
        return feedback;
    }

    default StargateInfo.FeedbackMessage dhdEngageStargate(DHD dhd, boolean kawoosh, Dialing.Action action) {
        StargateInfo.FeedbackMessage feedback = engageStargate(kawoosh, action);
        dhd.onDialAttempt(feedback, new net.povstalec.sgjourney.common.sgjourney.Address.Immutable(getAddress()));
        dhd.receiveStargateFeedback(feedback);
        return feedback;
    }

    default StargateInfo.FeedbackMessage dhdDisconnectStargate(DHD dhd, StargateInfo.FeedbackMessage feedback) {
        StargateInfo.FeedbackMessage result = disconnectStargate(feedback);
        dhd.receiveStargateFeedback(result);
        return result;
    }
}
