// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney;

public class TransporterInfo {
    public enum Feedback {
        NONE,
        CONNECTION_ESTABLISHED,
        CONNECTION_ENDED_BY_DISCONNECT,
        TARGET_NOT_FOUND,
        ALREADY_CONNECTED
    }
}
