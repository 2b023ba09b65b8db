// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.widgets;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class DumpTankButton extends SGJourneyButton {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/gui/dump_tank_button.png");

    public DumpTankButton(int x, int y, OnPress onPress) {
        super(TEXTURE, x, y, 16, 8, Component.empty(), Component.translatable("tooltip.sgjourney.dump_tank"), onPress);
    }
}
