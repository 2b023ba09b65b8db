/*
 * Covers the companion roster from both ends. The first test sends the open-roster packet as if
 * from a client, then puts a marine token into roster slot 0 and follows its companion through
 * deployment, death, treatment and dismissal by ticking the server. The second builds a client
 * inventory screen for a local player sharing the server player's UUID and presses its roster
 * button, expecting the roster menu to be open on the server.
 */
package com.welbelix.sgjourney_mobs.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.welbelix.sgjourney_mobs.ModAttachments;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.client.widgets.EarthPointOfOriginButton;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;
import com.welbelix.sgjourney_mobs.menu.CompanionRosterMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundOpenCompanionRosterPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The companion roster: the inventory screen's roster button sends the open-roster request, which gives 4 token slots that deploy, redeploy once treated, and dismiss their companions. */
class CompanionRosterTest {
    @Test
    void rosterSlotsDeployRedeployAndDismissTheirCompanions() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_roster_keeper", 18000, 64, 18000);
        // Routes sendToServer to this server player; the finally block clears it so no later
        // packet is credited to this player.
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        try {
            PacketDistributor.sendToServer(ServerboundOpenCompanionRosterPacket.INSTANCE);
        } finally {
            NetworkRegistry.setServerPlayerOfClient(() -> null);
        }
        // The menu is checked only after one server tick, giving the packet's handling time to
        // finish.
        TestGame.tick(1);
        assertTrue(player.containerMenu instanceof CompanionRosterMenu);

        CompanionRosterHandler roster = player.getData(ModAttachments.COMPANION_ROSTER.get());
        assertEquals(4, roster.getSlots());
        // A medical kit is refused by the slot, while the marine token below is accepted.
        assertFalse(roster.isItemValid(0, new ItemStack(ModItems.MEDICAL_KIT.get())));
        // Inserting with simulate false commits the token, and findDeployed then finds its marine
        // with no tick in between.
        roster.insertItem(0, new ItemStack(ModItems.SG_MARINE_TOKEN.get()), false);
        ItemStack token = roster.getStackInSlot(0);
        Mob marine = CompanionTokenItem.findDeployed(player, token);
        assertNotNull(marine);

        // A fallen companion is rescued into its roster token and stays out until the token is treated,
        // then it is sent out again within a second.
        marine.kill();
        // 21 ticks is just over one second at 20 ticks per second; by then the companion is back
        // in its token with recovery 0 and nothing deployed.
        TestGame.tick(21);
        assertEquals(0, CompanionTokenItem.getRecovery(token));
        assertNull(CompanionTokenItem.findDeployed(player, token));
        // Raising recovery to 50 counts as treatment, and another 21 ticks is enough for the
        // roster to send the companion out again.
        CompanionTokenItem.setRecovery(token, 50);
        TestGame.tick(21);
        Mob again = CompanionTokenItem.findDeployed(player, token);
        assertNotNull(again);

        // Taking the token out of its slot removes the deployed companion at once.
        roster.extractItem(0, 1, false);
        assertTrue(again.isRemoved());
        assertNull(CompanionTokenItem.findDeployed(player, token));
    }

    @Test
    void theInventoryScreensRosterButtonOpensTheRoster() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_roster_button", 18100, 64, 18000);
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, TestGame.server().registryAccess());
        LocalPlayer local = new LocalPlayer(minecraft, level,
                new ClientPacketListener(new Connection(), new GameProfile(player.getUUID(), "t2_roster_button")));
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        try {
            minecraft.level = level;
            minecraft.player = local;
            minecraft.setScreen(new InventoryScreen(local));
            // The roster button is picked out by its type among the inventory screen's children.
            AbstractButton roster = minecraft.screen.children().stream().filter(EarthPointOfOriginButton.class::isInstance)
                    .map(AbstractButton.class::cast).findFirst().orElse(null);
            assertNotNull(roster, "the inventory shows the SG Team Roster button");
            roster.onPress();
            TestGame.tick(1);
            assertTrue(player.containerMenu instanceof CompanionRosterMenu);
        } finally {
            NetworkRegistry.setServerPlayerOfClient(() -> null);
            minecraft.setScreen(null);
            minecraft.player = null;
            minecraft.level = null;
            // Closes the roster menu the button opened, so the server player has no open container
            // afterwards.
            player.closeContainer();
        }
    }
}
