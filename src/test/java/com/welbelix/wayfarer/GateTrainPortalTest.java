package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J43: a Create train's wheel reaching a gate's portal rail is stopped unless the gate is open to a peer in
 * another level; Create's carriage and wheel point are the test stand-ins beside this test.
 */
class GateTrainPortalTest {
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    @Test
    void aCarriageWheelIsStoppedAtAnIdleGatesPortalButOtherWheelsAndRailsPass() {
        BlockPos pos = new BlockPos(20600, 100, 20000);
        var player = GateSite.floorAndPlayer("t1_train", pos, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), pos);
        Vec3 front = ((GateBlockEntity) TestGame.overworld().getBlockEntity(pos)).portalCenter().add(0, 0, 2);
        Carriage carriage = new Carriage();
        TravellingPoint wheel = carriage.bogeys.getFirst().leading();

        wheel.portalEdge = new Edge(new Node(front.add(0, 0, 8)), new Node(front));
        assertEquals(0.0D, carriage.travel(TestGame.overworld(), null, 5.0D, null, null, 0));
        // A point outside a moving carriage is no wheel, so the gate does not judge it.
        assertEquals(5.0D, wheel.travel(null, 5.0D, null, null, null, pair -> false));
        // A portal edge with no gate at either node is left to Create.
        wheel.portalEdge = new Edge(new Node(front.add(100, 0, 0)), new Node(front.add(100, 0, 8)));
        assertEquals(5.0D, carriage.travel(TestGame.overworld(), null, 5.0D, null, null, 0));
    }

    /** A portal edge's node pair, as Create hands it to its portal listener. */
    public record Edge(Node getFirst, Node getSecond) {
    }

    /** A track node's place: its level and position. */
    public record Node(Vec3 getLocation) {
        public ResourceKey<Level> getDimension() {
            return Level.OVERWORLD;
        }
    }
}
