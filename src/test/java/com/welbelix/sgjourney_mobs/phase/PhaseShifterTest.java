package com.welbelix.sgjourney_mobs.phase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.turret.TurretPlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** J60: Tollan phase shifter, the parts that run without curios (toggle refused, forced safe exit). */
class PhaseShifterTest {
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    @Test
    void withoutCuriosTheToggleKeyIsRefusedAndTheTooltipSaysWhy() {
        ServerPlayer player = TestGame.player("t5_phase_toggle");
        TurretPlay.send(player, new PhaseNetwork.Toggle());
        assertEquals("message.sgjourney_mobs.phase_requires_curios", player.getReceivedMessages().getLast().getString());
        assertFalse(player.getPersistentData().getBoolean(PhaseRuntime.ACTIVE));

        List<Component> tooltip = new ArrayList<>();
        PhaseRegistration.ITEM.appendHoverText(new ItemStack(PhaseRegistration.ITEM), Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        assertEquals("message.sgjourney_mobs.phase_requires_curios", tooltip.getLast().getString());
    }

    @Test
    void aPlayerLeftPhasedInsideAWallIsBroughtOutToAClearSpot() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer player = TestGame.player("t5_phase_wall");
        BlockPos wall = new BlockPos(6200, 64, 6000);
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(wall.getX() + 0.5, wall.getY(), wall.getZ() + 0.5);
        player.getPersistentData().putBoolean(PhaseRuntime.ACTIVE, true);
        assertFalse(PhaseRuntime.active(player), "the server trusts the flag only with the shifter worn");

        TurretPlay.send(player, new PhaseNetwork.Toggle());
        assertEquals("message.sgjourney_mobs.phase_off", player.getReceivedMessages().getLast().getString());
        assertFalse(player.getPersistentData().getBoolean(PhaseRuntime.ACTIVE));
        assertFalse(player.blockPosition().equals(wall), "moved out of the stone");
        assertTrue(level.noCollision(player, player.getBoundingBox().deflate(1.0E-5)));

        int messages = player.getReceivedMessages().size();
        TurretPlay.send(player, new PhaseNetwork.Toggle());
        assertEquals(messages, player.getReceivedMessages().size(), "a second press within 6 ticks does nothing");

        player.teleportTo(wall.getX() + 0.5, wall.getY(), wall.getZ() + 0.5);
        player.getPersistentData().putBoolean(PhaseRuntime.ACTIVE, true);
        TestGame.tick(1);
        assertFalse(player.getPersistentData().getBoolean(PhaseRuntime.ACTIVE), "without the shifter a tick ends phasing");
        assertFalse(player.blockPosition().equals(wall));
    }
}
