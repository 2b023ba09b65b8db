/*
 * Checks how raid impacts interact with a Stargate iris through the iris defense manager. A
 * mechanical iris loses durability per impact and breaks, letting the next impact pass. An RF iris
 * is paid for from gate energy per impact and per closed tick, and is forced open when the energy
 * runs short. The last test dials with a placed gate that has no network record and checks that
 * the gate is registered during the dial. Each test builds its own gate at its own position
 * through a helper that closes the given iris fully.
 */
package com.welbelix.sgjourney_mobs.stargate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.init.BlockInit;
import net.povstalec.sgjourney.common.items.StargateIrisItem;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Raid impacts cost a mechanical iris durability; the RF iris costs gate energy and is forced open when short; a gate short of its network record is re-registered. */
class IrisDefenseTest {
    @BeforeAll
    static void start() {
        // Starting the server once gives every test a running overworld and gate network.
        TestGame.server();
    }

    private static IrisStargateEntity<?> gateWithClosedIris(BlockPos at, ItemStack iris) {
        var level = TestGame.overworld();
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        IrisStargateEntity<?> gate = (IrisStargateEntity<?>) level.getBlockEntity(at);
        // With an empty stack the gate is left bare, with no iris and no energy set.
        if (!iris.isEmpty()) {
            // Energy is set before closing because an RF iris refuses to close on a gate short of
            // 500.
            gate.getEnergyStorage().setEnergy(100_000L);
            gate.irisInfo().setIris(iris);
            // moveIris returns true while the iris is still moving, so the empty loop runs until
            // it is fully closed.
            while (gate.irisInfo().moveIris(IrisInfo.IrisMotion.CLOSING_PLAYER)) { }
        }
        return gate;
    }

    @Test
    void mechanicalIrisLosesDurabilityPerImpactAndLetsThroughOnceBroken() {
        var serpent = ModEntities.SERPENT_GUARD.get();
        // A gate without an iris lets the impact through.
        assertEquals(IrisDefenseManager.ImpactResult.PASSED,
                IrisDefenseManager.processIncomingEntity(gateWithClosedIris(new BlockPos(1600, 64, 1600), ItemStack.EMPTY), serpent, "a"));
        // The iris is built with a value of 3 from its supplier, and durability reads 1 after one
        // Serpent Guard impact.
        StargateIrisItem trinium = new StargateIrisItem(new Item.Properties(), ResourceLocation.fromNamespaceAndPath("test", "iris"), () -> 3);
        IrisStargateEntity<?> gate = gateWithClosedIris(new BlockPos(1620, 64, 1600), new ItemStack(trinium));
        assertEquals(IrisDefenseManager.ImpactResult.BLOCKED, IrisDefenseManager.processIncomingEntity(gate, serpent, "b"));
        // A Serpent Guard impact is worth 2, as the RF test below shows, so 3 becomes 1.
        assertEquals(1, gate.irisInfo().getIrisDurability());
        // The next impact of 2 is more than the 1 left, so the iris breaks and the impact passes.
        assertEquals(IrisDefenseManager.ImpactResult.PASSED, IrisDefenseManager.processIncomingEntity(gate, serpent, "c"));
        assertFalse(gate.irisInfo().hasIris());
        // A System Lord impact is worth 30 and an Unas impact 1.
        assertEquals(30, IrisDefenseManager.getImpactDamage(ModEntities.SYSTEM_LORD.get()));
        assertEquals(1, IrisDefenseManager.getImpactDamage(ModEntities.UNAS.get()));
    }

    @Test
    void rfIrisDrainsGateEnergyOrIsForcedOpenAfterTheWindow() {
        var serpent = ModEntities.SERPENT_GUARD.get();
        // The empty stack leaves this gate without energy, so the RF iris set next cannot close.
        IrisStargateEntity<?> dark = gateWithClosedIris(new BlockPos(1680, 64, 1600), ItemStack.EMPTY);
        dark.irisInfo().setIris(new ItemStack(ModItems.RF_IRIS.get()));
        assertFalse(dark.irisInfo().moveIris(IrisInfo.IrisMotion.CLOSING_PLAYER), "an RF iris does not close on a gate short of 500");
        IrisStargateEntity<?> powered = gateWithClosedIris(new BlockPos(1640, 64, 1600), new ItemStack(ModItems.RF_IRIS.get()));
        powered.getEnergyStorage().setEnergy(100_000L);
        assertEquals(IrisDefenseManager.ImpactResult.BLOCKED, IrisDefenseManager.processIncomingEntity(powered, serpent, "hit"));
        // A Serpent Guard impact of 2 points at 20 000 each takes 40 000 from 100 000.
        assertEquals(60_000L, powered.getEnergyStorage().getTrueEnergyStored(), "two impact points cost 20 000 each");

        IrisStargateEntity<?> unpowered = gateWithClosedIris(new BlockPos(1660, 64, 1600), new ItemStack(ModItems.RF_IRIS.get()));
        unpowered.getEnergyStorage().setEnergy(0L);
        // Each call with no energy to pay is counted toward the timeout and answers WAITING, one
        // fewer time than the timeout.
        for (int tick = 1; tick < IrisDefenseManager.RF_IMPACT_TIMEOUT_TICKS; tick++) {
            assertEquals(IrisDefenseManager.ImpactResult.WAITING, IrisDefenseManager.processIncomingEntity(unpowered, serpent, "hit"));
        }
        // The call that reaches the timeout lets the entity pass and leaves the power-failure and
        // force-open flags set, with nothing still pending.
        assertEquals(IrisDefenseManager.ImpactResult.PASSED, IrisDefenseManager.processIncomingEntity(unpowered, serpent, "hit"));
        assertTrue(IrisDefenseManager.shouldForceOpen(unpowered));
        assertTrue(IrisDefenseManager.hasPowerFailure(unpowered));
        assertFalse(IrisDefenseManager.hasPendingImpact(unpowered));
    }

    @Test
    void aTickingGatePaysForItsClosedRfIrisAndOpensItWhenShort() {
        IrisStargateEntity<?> gate = gateWithClosedIris(new BlockPos(1700, 64, 1600), new ItemStack(ModItems.RF_IRIS.get()));
        // 1 200 pays for two closed ticks at 500 each and leaves 200.
        gate.getEnergyStorage().setEnergy(1_200L);
        TestGame.tick(2);
        assertEquals(200L, gate.getEnergyStorage().getTrueEnergyStored(), "500 per tick while closed");
        TestGame.tick(1);
        // The third tick finds only 200 of the 500 due, and that shortfall forces the iris open.
        assertTrue(IrisDefenseManager.shouldForceOpen(gate), "a partial payment forces the iris open");
        TestGame.tick(3);
        // Three ticks here leave the iris four steps down from fully closed, so opening had
        // already begun one tick earlier, at one step per tick.
        assertEquals(IrisInfo.MAX_PROGRESS - 4, gate.irisInfo().getIrisProgress());
        TestGame.tick(IrisInfo.MAX_PROGRESS);
        assertEquals(0, gate.irisInfo().getIrisProgress());
        // Once the iris is fully open, the force-open flag is cleared.
        assertFalse(IrisDefenseManager.shouldForceOpen(gate));
    }

    @Test
    void aGateWithoutANetworkRecordIsRegisteredWhenItDials() {
        var level = TestGame.overworld();
        BlockPos placed = new BlockPos(1720, 64, 1600);
        // Only the gate at this position is generated below; the placed source gate starts without
        // a network record.
        BlockPos generated = new BlockPos(1740, 64, 1600);
        level.setBlock(placed, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        level.setBlock(generated, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> source = (AbstractStargateEntity<?>) level.getBlockEntity(placed);
        AbstractStargateEntity<?> target = (AbstractStargateEntity<?>) level.getBlockEntity(generated);
        target.generate();
        source.getEnergyStorage().setEnergy(100_000L);

        // Instant dialing by the target's nine-chevron address establishes the connection at once.
        StargateInfo.FeedbackMessage result = source.instaDial(target.get9ChevronAddress(), false, Dialing.Action.EXECUTE);
        assertEquals(StargateInfo.Feedback.CONNECTION_ESTABLISHED_SYSTEM_WIDE, result.feedback());
        // The dial registered the source gate in the server's gate list, so it now has a Stargate
        // record.
        assertTrue(BlockEntityList.get(TestGame.server()).containsStargate(source.get9ChevronAddress()));
        assertNotNull(source.getStargate());
        // The connection is closed so it does not outlive the test.
        source.disconnectStargate(StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT.withInfo());
    }
}
