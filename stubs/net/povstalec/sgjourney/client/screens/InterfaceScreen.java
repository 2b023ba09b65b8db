// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AdvancedCrystalInterfaceEntity;
import net.povstalec.sgjourney.common.menu.InterfaceMenu;

// Shows an interface's energy target and mode.
public class InterfaceScreen<T extends AbstractInterfaceEntity> extends AbstractContainerScreen<InterfaceMenu<T>> {
    private final ResourceLocation texture;

    public InterfaceScreen(InterfaceMenu<T> menu, Inventory inventory, Component title, ResourceLocation texture) {
        super(menu, inventory, title);
        this.texture = texture;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(texture, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        graphics.drawString(font, Component.literal("Energy target: " + menu.getEnergyTarget()), 8, 20, 0x404040, false);
        graphics.drawString(font, Component.literal("Mode: " + menu.getMode().getSerializedName()), 8, 32, 0x404040, false);
    }

    public static class AdvancedCrystal extends InterfaceScreen<AdvancedCrystalInterfaceEntity> {
        public AdvancedCrystal(InterfaceMenu<AdvancedCrystalInterfaceEntity> menu, Inventory inventory, Component title) {
            super(menu, inventory, title, ResourceLocation.fromNamespaceAndPath("sgjourney", "textures/gui/advanced_crystal_interface_gui.png"));
        }
    }
}
