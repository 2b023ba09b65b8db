package com.welbelix.sgjourney_mobs.turret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.welbelix.sgjourney_mobs.TestGame;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.init.FluidInit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Turrets on a Sable ship aim in the ship's frame (turret/ShipFrame). */
class ShipTurretTest {
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    @Test
    void aCannonOnATurnedShipTakesItsGunnersAimInTheShipsFrameAndFiresWhereHeLooks() {
        ServerLevel level = TestGame.overworld();
        ServerPlayer gunner = TestGame.player("t5_ship_gunner");
        BlockPos floor = new BlockPos(6380, 64, 6000);
        TurretPlay.floor(gunner, floor);
        TurretPlay.use(gunner, new ItemStack(StaffCannonRegistration.BLOCK), floor, Direction.UP);
        TurretPlay.use(gunner, StaffCannonTest.vial(FluidInit.LIQUID_NAQUADAH_SOURCE.get(), 3), floor.above(), Direction.NORTH);

        // The cannon becomes a ship that turns a quarter turn: its south (+z) now faces east (+x).
        var ship = SubLevelAssemblyHelper.assembleBlocks(level, floor.above(), List.of(floor.above()));
        ship.logicalPose().orientation().rotationY(Math.PI / 2);
        BlockPos onShip = ship.getPlot().getBlocks().iterator().next();
        StaffCannonEntity cannon = assertInstanceOf(StaffCannonEntity.class, level.getBlockEntity(onShip));
        TurretPlay.use(gunner, ItemStack.EMPTY, onShip, Direction.NORTH);
        CannonSeat seat = assertInstanceOf(CannonSeat.class, gunner.getVehicle());

        // Looking east, the gunner aims the barrel along the ship's south (yaw 0 in its frame), and the bolt flies east.
        gunner.setYRot(-90.0F);
        gunner.setXRot(0.0F);
        TestGame.tick(1);
        assertEquals(0.0F, cannon.yaw, 0.01F);
        TurretPlay.send(gunner, new CannonNetwork.Fire(seat.getId()));
        CannonBolt bolt = level.getEntitiesOfClass(CannonBolt.class, new AABB(floor).inflate(6), b -> true).getFirst();
        assertEquals(0.0, bolt.getDeltaMovement().normalize().distanceTo(new Vec3(1, 0, 0)), 1.0E-6);
    }
}
