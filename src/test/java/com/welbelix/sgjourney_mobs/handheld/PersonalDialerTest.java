/*
 * Exercises the personal dialer's container menu through player.containerMenu, using status codes
 * and clickMenuButton ids. From the assertions: status 1 is no gate, 5 is connected and 6 is
 * stopped. Button 0 dials, 10 stops, 11 disconnects, and 20 and 21 pick page 0 and page 1. The
 * first test has no gate in reach. The second places two Milky Way gates, loads the menu slots
 * with a programmed cartouche, a control crystal and a ZPM, and dials until the gate connects,
 * then disconnects.
 */
package com.welbelix.sgjourney_mobs.handheld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;
import net.minecraft.world.item.Item;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.init.BlockInit;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.items.crystals.ControlCrystalItem;

/** The Goa'uld personal dialer opens its menu and finds no gate to dial without one in range. */
class PersonalDialerTest {
    @Test
    void dialerMenuReportsNoGateAndItsButtonsFollowThePage() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("wanderer", base, Direction.SOUTH);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PersonalDialerRegistration.ITEM));
        // Using the item must consume the action and leave a PersonalDialerMenu open;
        // broadcastChanges runs before status is read so the menu's values are current.
        assertTrue(player.getMainHandItem().use(TestGame.overworld(), player, InteractionHand.MAIN_HAND).getResult().consumesAction());
        PersonalDialerMenu menu = assertInstanceOf(PersonalDialerMenu.class, player.containerMenu);
        menu.broadcastChanges();
        assertFalse(menu.hasGate());
        assertEquals(1, menu.status());

        // DIAL 0 with no gate in reach keeps "no gate".
        assertTrue(menu.clickMenuButton(player, 0));
        assertEquals(1, menu.status());
        assertFalse(menu.dialing());
        // On page 1 the dial buttons do nothing; page 0 again, STOP (10) gives "stopped".
        assertTrue(menu.clickMenuButton(player, 21));
        // On page 1 clickMenuButton returns false for STOP, so the dial-page buttons only act
        // after button 20 returns to page 0.
        assertFalse(menu.clickMenuButton(player, 10));
        assertTrue(menu.clickMenuButton(player, 20));
        assertTrue(menu.clickMenuButton(player, 10));
        assertEquals(6, menu.status());
        player.closeContainer();
    }

    /** With a control crystal, a ZPM and a cartouche, DIAL 0 engages the address on the nearest gate until it connects; DISCONNECT (11) closes it. */
    @Test
    void dialerWithCrystalAndPowerDialsTheNearestGateAndDisconnectsIt() {
        BlockPos base = BlockPlay.area();
        var level = TestGame.overworld();
        // The target gate stands 40 blocks south, and the dialing gate 6 blocks east of the player
        // is the nearer one; only the dialing gate is given 100,000 energy.
        level.setBlock(base.south(40), BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> target = (AbstractStargateEntity<?>) level.getBlockEntity(base.south(40));
        target.generate();
        level.setBlock(base.east(6), BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(base.east(6));
        gate.generate();
        gate.getEnergyStorage().setEnergy(100_000L);

        ServerPlayer player = BlockPlay.player("traveller", base, Direction.EAST);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PersonalDialerRegistration.ITEM));
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        PersonalDialerMenu menu = assertInstanceOf(PersonalDialerMenu.class, player.containerMenu);
        ItemStack cartouche = new ItemStack(ItemInit.SANDSTONE_CARTOUCHE.get());
        // The cartouche carries the target's 9-chevron address without its point of origin; slots
        // 0, 4 and 13 take the cartouche, crystal and ZPM.
        assertTrue(DialingComputerCartouche.programAddress(cartouche, target.get9ChevronAddress().withoutPointOfOrigin()));
        menu.getSlot(0).set(cartouche);
        menu.getSlot(4).set(new ItemStack(new ControlCrystalItem(new Item.Properties(), true)));
        menu.getSlot(13).set(new ItemStack(ItemInit.ZPM.get()));

        assertTrue(menu.clickMenuButton(player, 0));
        assertTrue(menu.dialing());
        // Ticks one at a time, up to 100, until the near gate reports a connection, then syncs the
        // menu before checking status 5.
        for (int i = 0; i < 100 && !gate.isConnected(); i++) TestGame.tick(1);
        menu.broadcastChanges();
        assertEquals(5, menu.status(), "connected");
        assertTrue(target.isConnected());
        assertTrue(menu.clickMenuButton(player, 11));
        // One tick after DISCONNECT is enough for status 6 and for both ends to drop the
        // connection.
        TestGame.tick(1);
        assertEquals(6, menu.status());
        assertFalse(gate.isConnected() || target.isConnected());
        player.closeContainer();
    }
}
