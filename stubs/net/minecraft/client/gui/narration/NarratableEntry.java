// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);

    default boolean isActive() {
        return true;
    }
}
