// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.stargate;

import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

public interface Stargate extends net.povstalec.sgjourney.api.stargate.Stargate {
    default StargateInfo.FeedbackMessage bypassDisconnect(StargateInfo.FeedbackMessage feedback) {
        return bypassDisconnectStargate(feedback);
    }

    default StargateInfo.FeedbackMessage resetStargate(StargateInfo.Feedback feedback) {
        return resetStargate(feedback.withInfo());
    }
}
