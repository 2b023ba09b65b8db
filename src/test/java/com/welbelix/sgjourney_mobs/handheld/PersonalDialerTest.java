package com.welbelix.sgjourney_mobs.handheld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.t3.T3Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J31: the Goa'uld personal dialer opens its menu and finds no gate to dial without one in range. */
class PersonalDialerTest {
    @Test
    void dialerMenuReportsNoGateAndItsButtonsFollowThePage() {
        BlockPos base = T3Play.area();
        ServerPlayer player = T3Play.player("wanderer", base, Direction.SOUTH);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PersonalDialerRegistration.ITEM));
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
        assertFalse(menu.clickMenuButton(player, 10));
        assertTrue(menu.clickMenuButton(player, 20));
        assertTrue(menu.clickMenuButton(player, 10));
        assertEquals(6, menu.status());
        player.closeContainer();
    }
}
