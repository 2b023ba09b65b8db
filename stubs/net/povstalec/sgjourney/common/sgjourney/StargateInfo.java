// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

public class StargateInfo {
    public static class ChevronLockSpeed {
    }
    public static class ChevronSound {
    }
    public static class Feedback {
    }
    public static class FeedbackMessage {
    }
    public static class Gen {
    }
    public static class WormholeTravel {
    }
}
