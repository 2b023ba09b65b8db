// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.widgets;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;

// A ring panel button; its texture column shows the button state.
public class RingPanelButton extends SGJourneyButton {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/gui/ring_panel_widgets.png");
    protected final TransporterControllerButton<?> button;

    public RingPanelButton(int x, int y, OnPress onPress, TransporterControllerButton<?> button) {
        super(TEXTURE, x, y, 32, 16, Component.empty(), button == null ? null : button.tooltip(), onPress);
        this.button = button;
        this.active = button != null && button.enabled();
    }

    @Override
    protected int getXImage() {
        return button == null ? 0 : button.state().ordinal() * 32;
    }
}
