// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blockstates;

import net.minecraft.util.StringRepresentable;

public enum InterfaceMode implements StringRepresentable {
    OFF("off"),
    IRIS("iris"),
    CHEVRONS_ACTIVE("chevrons_active"),
    WORMHOLE_ACTIVE("wormhole_active"),
    RING_SEGMENT("ring_segment"),
    RING_ROTATION("ring_rotation");

    private final String name;

    InterfaceMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
