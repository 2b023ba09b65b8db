/*
 * Exercises the Tollan phase shifter through its toggle packet, a player's persistent phase flag
 * and server ticks. The first test shows that the flag alone does not count without the shifter
 * worn. A toggle or a single tick then clears the flag and moves the player out of the stone to a
 * spot with no collision, and a second toggle within six ticks is ignored. The second test equips
 * the shifter in the Curios charm slot and switches phasing on. A move from inside a stone column
 * then passes sideways through the column but stops on the floor block.
 */
package com.welbelix.sgjourney_mobs.phase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.turret.TurretPlay;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Tollan phase shifter: a player left phased without it is brought out; worn in the Curios charm slot it
 * phases through walls but not floors.
 */
class PhaseShifterTest {
    @AfterAll
    static void logOut() {
        // Test players are logged out after all tests so they do not stay in the shared server.
        TurretPlay.logOutTestPlayers();
    }

    @Test
    void aPlayerLeftPhasedInsideAWallIsBroughtOutToAClearSpot() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer player = TestGame.player("t5_phase_wall");
        BlockPos wall = new BlockPos(6200, 64, 6000);
        // Two stacked stone blocks enclose the whole height of a standing player placed at the
        // lower one.
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(wall.getX() + 0.5, wall.getY(), wall.getZ() + 0.5);
        // The flag is written straight into persistent data, the state a player can be left in,
        // without going through the toggle.
        player.getPersistentData().putBoolean(PhaseRuntime.ACTIVE, true);
        assertFalse(PhaseRuntime.active(player), "the server trusts the flag only with the shifter worn");

        // With no shifter worn, the toggle turns phasing off and frees the player instead of
        // switching it on.
        TurretPlay.send(player, new PhaseNetwork.Toggle());
        assertEquals("message.sgjourney_mobs.phase_off", player.getReceivedMessages().getLast().getString());
        assertFalse(player.getPersistentData().getBoolean(PhaseRuntime.ACTIVE));
        assertFalse(player.blockPosition().equals(wall), "moved out of the stone");
        // The box is shrunk by 1.0E-5 so that merely touching a neighbouring block face does not
        // count as a collision.
        assertTrue(level.noCollision(player, player.getBoundingBox().deflate(1.0E-5)));

        int messages = player.getReceivedMessages().size();
        TurretPlay.send(player, new PhaseNetwork.Toggle());
        assertEquals(messages, player.getReceivedMessages().size(), "a second press within 6 ticks does nothing");

        // The player is put back inside the stone with the flag set again, this time to show the
        // per-tick check without any packet.
        player.teleportTo(wall.getX() + 0.5, wall.getY(), wall.getZ() + 0.5);
        player.getPersistentData().putBoolean(PhaseRuntime.ACTIVE, true);
        TestGame.tick(1);
        assertFalse(player.getPersistentData().getBoolean(PhaseRuntime.ACTIVE), "without the shifter a tick ends phasing");
        assertFalse(player.blockPosition().equals(wall));
    }

    @Test
    void theWornShifterPhasesThroughAWallButTheFloorHolds() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer player = TestGame.player("t5_phase_walk");
        // Three stacked stone blocks at y 63, 64 and 65 form a floor block with a two-high wall
        // above it; the player starts just west of the column on its top surface level.
        BlockPos floor = new BlockPos(6400, 63, 6000);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(floor.above(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(floor.above(2), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(floor.getX() - 0.5, 64, floor.getZ() + 0.5);

        // Toggling before the shifter is worn only asks the player to equip it.
        TurretPlay.send(player, new PhaseNetwork.Toggle());
        assertEquals("message.sgjourney_mobs.phase_equip", player.getReceivedMessages().getLast().getString());
        CuriosApi.getCuriosInventory(player).orElseThrow().setCharm(new ItemStack(PhaseRegistration.ITEM));
        // Seven ticks clear the six-tick cooldown started by the toggle above.
        TestGame.tick(7);
        TurretPlay.send(player, new PhaseNetwork.Toggle());
        assertEquals("message.sgjourney_mobs.phase_on", player.getReceivedMessages().getLast().getString());

        // Into the wall standing on the floor block, then down: the wall beside the body is passed, the floor below is not.
        player.setPos(floor.getX() + 0.5, 64.5, floor.getZ() + 0.5);
        // The move asks for 0.2 east and 2 down, starting half a block up inside the wall blocks
        // at 64 and 65.
        player.move(MoverType.SELF, new Vec3(0.2, -2.0, 0));
        // The fall stops at 64.0, the top of the floor block at y 63, so the floor is not phased
        // through.
        assertEquals(64.0, player.getY(), 1.0E-6);
        // The full 0.2 of sideways movement applies, from x+0.5 to x+0.7, inside the wall blocks.
        assertEquals(floor.getX() + 0.7, player.getX(), 1.0E-6);
        // The charm is cleared so the shifter does not stay on this player.
        CuriosApi.getCuriosInventory(player).orElseThrow().setCharm(ItemStack.EMPTY);
    }
}
