/*
 * Tests a heavy staff cannon crewed by a companion token. crewedCannon places the cannon, opens
 * the crew menu with a sneaking use, and clicks a token into slot 0. Within 20 ticks the turret
 * spawns an assigned gunner seated in a CannonSeat, and with energy stored it fires at a nearby
 * hostile without a player. The gunner refuses targets, and killing it returns it to the token and
 * leaves the crew not ready. TurretThreats.hostile decides what counts as a threat. Each test
 * removes its turret afterwards.
 */
package com.welbelix.sgjourney_mobs.turret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Turret crew menu, companion gunner and automatic defence. */
class TurretCrewTest {
    /**
     * Runs once after every test, logging out the players created here.
     */
    @AfterAll
    static void logOut() {
        TurretPlay.logOutTestPlayers();
    }

    /**
     * Bundles the cannon, its owner, and the token as stored in the crew slot, for the tests to
     * inspect.
     */
    private record Crewed(HeavyStaffCannonEntity cannon, ServerPlayer owner, ItemStack token) { }

    private static Crewed crewedCannon(String name, BlockPos floor) {
        ServerLevel level = TestGame.overworld();
        ServerPlayer owner = TestGame.player(name);
        TurretPlay.floor(owner, floor);
        TurretPlay.use(owner, new ItemStack(TurretRegistration.BLOCK), floor, Direction.UP);
        HeavyStaffCannonEntity cannon = (HeavyStaffCannonEntity) level.getBlockEntity(floor.above());
        // Sneaking turns the use into opening the crew menu. It is cleared right after so later
        // uses behave normally.
        owner.setShiftKeyDown(true);
        TurretPlay.use(owner, ItemStack.EMPTY, floor.above(), Direction.NORTH);
        owner.setShiftKeyDown(false);
        TurretCrewMenu menu = assertInstanceOf(TurretCrewMenu.class, owner.containerMenu);
        ItemStack token = new ItemStack(ModItems.SAMANTHA_CARTER_TOKEN.get());
        // The token is put on the cursor, then a left-button PICKUP click on slot 0 drops it into
        // the crew slot.
        menu.setCarried(token);
        menu.clicked(0, 0, ClickType.PICKUP, owner);
        // The token is read back from the crew slot so the test checks what the cannon actually
        // holds.
        return new Crewed(cannon, owner, cannon.crew().getItem(0));
    }

    @Test
    void aTokenInTheCrewSlotSeatsAGunnerAndTheTurretShootsAHostileOnItsOwn() {
        ServerLevel level = TestGame.overworld();
        BlockPos floor = new BlockPos(6140, 64, 6000);
        Crewed crewed = crewedCannon("t5_crew_owner", floor);
        HeavyStaffCannonEntity cannon = crewed.cannon();
        assertFalse(crewed.token().isEmpty());
        TestGame.tick(20);
        // gunner() is expected to be set once the 20 ticks have run.
        Mob gunner = cannon.crew().gunner();
        assertNotNull(gunner, "a gunner spawns from the token within a second");
        assertInstanceOf(CannonSeat.class, gunner.getVehicle());
        assertTrue(TurretCrew.assigned(gunner));

        cannon.energy.receiveEnergy(20000, false);
        Mob unas = ModEntities.UNAS.get().create(level);
        // The unas stands one block up and ten blocks north of the floor block's centre.
        unas.moveTo(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 9.5, 0, 0);
        level.addFreshEntity(unas);
        TestGame.tick(80);
        // The energy spent is a whole multiple of SHOT_RF, so only full shots drew power.
        assertEquals(0, (20000 - cannon.energy.getEnergyStored()) % HeavyStaffCannonEntity.SHOT_RF);
        assertTrue(cannon.energy.getEnergyStored() < 20000, "the crewed turret fired by itself");
        // The cannon and the unas are removed so they cannot affect the next test.
        level.removeBlock(floor.above(), false);
        unas.discard();
    }

    @Test
    void theGunnerCannotBeKilledOrRetargetedAndOnlyHostilesCountAsThreats() {
        ServerLevel level = TestGame.overworld();
        BlockPos floor = new BlockPos(6160, 64, 6000);
        Crewed crewed = crewedCannon("t5_crew_medic", floor);
        TestGame.tick(20);
        Mob gunner = crewed.cannon().crew().gunner();

        gunner.setTarget(crewed.owner());
        assertEquals(null, gunner.getTarget(), "an assigned gunner takes no target");
        // Killing the gunner removes it without death, clears ready(), and tells the owner.
        gunner.kill();
        assertTrue(gunner.isRemoved(), "the gunner is taken back into the token instead of dying");
        assertFalse(crewed.cannon().crew().ready());
        assertEquals("Turret companion incapacitated. Remove their token for medical treatment.",
                crewed.owner().getReceivedMessages().getLast().getString());

        Mob unas = ModEntities.UNAS.get().create(level);
        assertTrue(TurretThreats.hostile(unas, crewed.owner().getUUID(), level::getPlayerByUUID));
        // A player is rejected even with no owner id and a lookup that finds nobody.
        assertFalse(TurretThreats.hostile(crewed.owner(), null, id -> null), "players are never targets");
        // A companion built from a token for the owner is not a threat.
        Mob carter = CompanionTokenItem.createTurretCompanion(level, new ItemStack(ModItems.SAMANTHA_CARTER_TOKEN.get()),
                crewed.owner().getUUID(), crewed.owner().position());
        assertFalse(TurretThreats.hostile(carter, crewed.owner().getUUID(), level::getPlayerByUUID), "companions are protected");
        // The same unas that counted as hostile above stops counting once its health is 0.
        unas.setHealth(0);
        assertFalse(TurretThreats.hostile(unas, null, id -> null), "dead mobs are no threat");
        level.removeBlock(floor.above(), false);
    }
}
