// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component overlayMessageString;
    private boolean animateOverlayMessageColor;

    public void setOverlayMessage(Component component, boolean animateColor) {
        this.overlayMessageString = component;
        this.animateOverlayMessageColor = animateColor;
    }

    public Component getOverlayMessage() {
        return overlayMessageString;
    }
}
