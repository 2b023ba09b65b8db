/*
 * Thin SGJourneyButton variant that fixes the size at 32×16 and uses this mod's widgets texture,
 * passing the text, name and press handler straight through to the parent.
 */
package com.welbelix.sgjourney_mobs.client.widgets;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.povstalec.sgjourney.client.widgets.SGJourneyButton;

public class TauriRingPanelButton extends SGJourneyButton
{
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/gui/widgets.png");

    public TauriRingPanelButton(int x, int y, Component text, Component name, Button.OnPress onPress)
    {
        super(TEXTURE, x, y, 32, 16, text, name, onPress);
    }
}
