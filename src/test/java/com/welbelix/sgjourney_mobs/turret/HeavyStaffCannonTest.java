/*
 * Checks the heavy staff cannon built from TurretPlay helpers. Placing it records the owner and
 * fills the structure's PART cells. Redstone dust charges its energy store, and only the owner or
 * an operator can mount the single CannonSeat. A Fire packet counts only when it names the
 * sender's own seat. The energy store caps input per tick, and removing one structure cell
 * destroys the turret within a second. Each test works at its own coordinates with its own
 * players.
 */
package com.welbelix.sgjourney_mobs.turret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Heavy staff cannon turret (place, charge, mount, fire, leave; owner or operator only). */
class HeavyStaffCannonTest {
    /**
     * Runs once after every test, logging out the players created here.
     */
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    @Test
    void placedCannonChargesWithRedstoneMountsTheOwnerAndFiresOnHisRequest() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer owner = TestGame.player("t5_heavy_owner");
        BlockPos floor = new BlockPos(6000, 64, 6000);
        TurretPlay.floor(owner, floor);
        TurretPlay.use(owner, new ItemStack(TurretRegistration.BLOCK), floor, Direction.UP);
        BlockPos root = floor.above();
        HeavyStaffCannonEntity cannon = assertInstanceOf(HeavyStaffCannonEntity.class, level.getBlockEntity(root));
        // The owner field holds the placing player's UUID, which the later seat checks use.
        assertEquals(owner.getUUID(), cannon.owner);
        assertEquals(35, level.getBlockState(root.offset(1, 3, 1)).getValue(HeavyStaffCannonBlock.PART));

        ItemStack dust = new ItemStack(Items.REDSTONE, 4);
        // Four uses of a four-dust stack add exactly SHOT_RF, and each use consumes one dust, so
        // the stack ends empty.
        for (int i = 0; i < 4; i++) TurretPlay.use(owner, dust, root, Direction.NORTH);
        assertEquals(HeavyStaffCannonEntity.SHOT_RF, cannon.energy.getEnergyStored());
        assertTrue(dust.isEmpty());

        ServerPlayer stranger = TestGame.player("t5_heavy_stranger");
        // The stranger stands where the owner stands, so only ownership, not reach, can refuse the
        // click.
        stranger.setPos(owner.position());
        TurretPlay.use(stranger, ItemStack.EMPTY, root.above(), Direction.NORTH);
        assertFalse(stranger.isPassenger());
        assertEquals("This turret belongs to another player.", stranger.getReceivedMessages().getLast().getString());

        // root.above() is a cell of the structure. Using it with an empty hand mounts the owner.
        TurretPlay.use(owner, ItemStack.EMPTY, root.above(), Direction.NORTH);
        CannonSeat seat = assertInstanceOf(CannonSeat.class, owner.getVehicle());
        // An id one past the seat's id belongs to no seat of this player, so the charge stays
        // untouched.
        TurretPlay.send(owner, new CannonNetwork.Fire(seat.getId() + 1));
        assertEquals(HeavyStaffCannonEntity.SHOT_RF, cannon.energy.getEnergyStored(), "another seat's id fires nothing");
        TurretPlay.send(owner, new CannonNetwork.Fire(seat.getId()));
        assertEquals(0, cannon.energy.getEnergyStored());
        // A single bolt lies within four blocks of the root.
        assertEquals(1, level.getEntitiesOfClass(CannonBolt.class, new AABB(root).inflate(4), bolt -> true).size());
    }

    @Test
    void energyInputIsCappedPerTickAndAMissingPartBreaksTheTurret() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer owner = TestGame.player("t5_heavy_builder");
        BlockPos floor = new BlockPos(6020, 64, 6000);
        TurretPlay.floor(owner, floor);
        TurretPlay.use(owner, new ItemStack(TurretRegistration.BLOCK), floor, Direction.UP);
        BlockPos root = floor.above();
        HeavyStaffCannonEntity cannon = (HeavyStaffCannonEntity) level.getBlockEntity(root);

        // 15000 + 5000 = 20000 RF is accepted in one tick, and a further request gets 0.
        assertEquals(15000, cannon.energy.receiveEnergy(15000, false));
        // A simulated request reports the 5000 still allowed but uses none of it, which is why the
        // real call that follows still gets 5000.
        assertEquals(5000, cannon.energy.receiveEnergy(10000, true), "simulated input is capped too");
        assertEquals(5000, cannon.energy.receiveEnergy(10000, false));
        assertEquals(0, cannon.energy.receiveEnergy(10000, false), "the tick's allowance is used up");
        // A tick passes, and 10000 is accepted again.
        TestGame.tick(1);
        assertEquals(10000, cannon.energy.receiveEnergy(10000, false), "a new tick brings a new allowance");

        // A single cell is removed at (-1,2,0) from the root. Within 20 ticks the root block is no
        // longer the turret.
        level.removeBlock(root.offset(-1, 2, 0), false);
        TestGame.tick(20);
        assertFalse(level.getBlockState(root).is(TurretRegistration.BLOCK));
    }

    @Test
    void anOperatorMaySitInAnotherPlayersTurretOneGunnerAtATimeAndTheSeatGoesWhenHeLeaves() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer owner = TestGame.player("t5_heavy_absent");
        BlockPos floor = new BlockPos(6300, 64, 6000);
        TurretPlay.floor(owner, floor);
        TurretPlay.use(owner, new ItemStack(TurretRegistration.BLOCK), floor, Direction.UP);
        BlockPos root = floor.above();

        ServerPlayer operator = TestGame.player("t5_heavy_operator");
        // Permission level 2 lets this player use another player's turret.
        operator.setPermissionLevel(2);
        operator.setPos(owner.position());
        TurretPlay.use(operator, ItemStack.EMPTY, root.above(), Direction.NORTH);
        CannonSeat seat = assertInstanceOf(CannonSeat.class, operator.getVehicle());
        // The seat is already occupied by the operator, so the owner stays on foot.
        TurretPlay.use(owner, ItemStack.EMPTY, root.above(), Direction.NORTH);
        assertFalse(owner.isPassenger(), "the seat is taken");

        operator.stopRiding(); // what sneaking does
        // One tick lets the turret notice the empty seat and remove it.
        TestGame.tick(1);
        assertTrue(seat.isRemoved(), "an empty seat is cleared");
        TurretPlay.use(owner, ItemStack.EMPTY, root.above(), Direction.NORTH);
        assertInstanceOf(CannonSeat.class, owner.getVehicle());
        // The owner dismounts so that no rider is left for later tests.
        owner.stopRiding();
    }
}
