// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.api.dhd;

import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

public interface DHD {
    void update();

    void updateFromStargate(Stargate stargate, Address address, boolean connected);

    void receiveStargateFeedback(StargateInfo.FeedbackMessage feedback);

    void onDialAttempt(StargateInfo.FeedbackMessage feedback, Address.Immutable address);
}
