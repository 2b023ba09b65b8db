/*
 * Extends the advanced crystal interface screen with a Network button that opens the frequency
 * editor for the interface block, including its code field. The constructor accepts the base menu
 * type but requires the concrete TauriCrystalInterfaceMenu, whose position, frequency and code
 * seed the editor.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.menu.TauriCrystalInterfaceMenu;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.povstalec.sgjourney.client.screens.InterfaceScreen;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AdvancedCrystalInterfaceEntity;
import net.povstalec.sgjourney.common.menu.InterfaceMenu;

public class TauriCrystalInterfaceScreen extends InterfaceScreen.AdvancedCrystal {
    private static final int NETWORK_BUTTON_WIDTH = 64;
    private static final int NETWORK_BUTTON_HEIGHT = 12;
    private static final int NETWORK_BUTTON_Y = 127;
    private final TauriCrystalInterfaceMenu tauriMenu;

    public TauriCrystalInterfaceScreen(InterfaceMenu<AdvancedCrystalInterfaceEntity> menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Failing fast here means init never has to check the menu type; the pattern variable
        // supplies the cast value for the field.
        if (!(menu instanceof TauriCrystalInterfaceMenu tauriMenu))
            throw new IllegalArgumentException("Tau'ri Crystal Interface screen requires its custom menu");
        this.tauriMenu = tauriMenu;
    }

    @Override
    protected void init() {
        super.init();
        // Centres the button horizontally in the panel; with an imageWidth of 176 it would start
        // at leftPos + 56.
        int buttonX = this.leftPos + (this.imageWidth - NETWORK_BUTTON_WIDTH) / 2;
        this.addRenderableWidget(Button.builder(Component.translatable("button.sgjourney_mobs.network"), button ->
                        this.minecraft.setScreen(new NetworkFrequencyScreen(this,
                                this.tauriMenu.getBlockEntityPos(),
                                this.tauriMenu.getNetworkFrequency(),
                                this.tauriMenu.getGdoCode())))
                .bounds(buttonX, this.topPos + NETWORK_BUTTON_Y, NETWORK_BUTTON_WIDTH, NETWORK_BUTTON_HEIGHT)
                .build());
    }
}
