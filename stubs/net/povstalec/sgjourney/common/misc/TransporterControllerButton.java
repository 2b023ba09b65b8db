// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.misc;

import net.minecraft.network.chat.Component;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;

public record TransporterControllerButton<T>(ButtonState state, boolean enabled, TransporterID transporterID, Component tooltip, T target) {
    public enum ButtonState {
        DEFAULT,
        NETWORK,
        MATERIALIZATION
    }
}
