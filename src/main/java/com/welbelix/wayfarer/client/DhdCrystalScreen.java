/*
 * Reuses the sgjourney crystal screen for the DHD crystal menu and only picks its background:
 * Pegasus DHDs get the pegasus texture, every other DHD the milky_way one.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.DhdCrystalMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.povstalec.sgjourney.client.screens.dhd.DHDCrystalScreen;

public final class DhdCrystalScreen extends DHDCrystalScreen<DhdCrystalMenu>
{
    public DhdCrystalScreen(DhdCrystalMenu menu, Inventory inventory, Component title)
    {
        super(
                menu,
                inventory,
                title,
                ResourceLocation.fromNamespaceAndPath(
                        "sgjourney",
                        "textures/gui/dhd/" +
                        (menu.dhd.pegasus() ? "pegasus/pegasus" : "milky_way/milky_way") +
                        "_dhd_crystal_gui.png"
                )
        );
    }
}
