// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.api.stargate;

public interface BlockEntityStargate<T> extends Stargate {
    T getStargateBlockEntity();

    void updateFromBlockEntity(T blockEntity);
}
