package com.welbelix.sgjourney_mobs.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaidOwnership;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.init.BlockInit;
import org.junit.jupiter.api.Test;

/** J51: a scheduled raid event dials the gate nearest a player and sends the System Lord's units through. */
class IncomingRaidTest {
    private static List<String> events() {
        return TestGame.command("sgmobs galaxy events list");
    }

    @Test
    void scheduledApophisRaidArrivesThroughTheNearestGate() {
        var server = TestGame.server();
        var level = TestGame.overworld();
        // Players of earlier tests log out, so the raid can only pick this one.
        for (var other : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(other);
        var player = TestGame.player("T4RaidTarget");
        player.teleportTo(level, 2500.5, 64, 2500.5, 0, 0);
        BlockPos at = new BlockPos(2510, 64, 2500);
        level.setBlock(at, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(at);
        gate.generate();

        TestGame.command("sgmobs galaxy events schedule_payload RAID HIGH goauld chulak 0 nobody_tier_1");
        TestGame.tick(25);
        assertFalse(gate.isConnected(), "an unknown raid payload is cancelled without dialling");
        assertTrue(events().stream().filter(line -> line.contains("payload=nobody_tier_1")).allMatch(line -> line.endsWith("completed=true")), events().toString());

        TestGame.command("sgmobs galaxy events schedule_payload RAID HIGH goauld chulak 0 apophis_tier_1");
        AABB around = new AABB(at).inflate(48);
        for (int i = 0; i < 600 && level.getEntitiesOfClass(LivingEntity.class, around, e -> "apophis".equals(RaidOwnership.getRaidOwner(e))).isEmpty(); i++) {
            TestGame.tick(1);
        }
        assertFalse(level.getEntitiesOfClass(LivingEntity.class, around, e -> "apophis".equals(RaidOwnership.getRaidOwner(e))).isEmpty(),
                "Apophis's units came through the gate");
        assertTrue(events().stream().filter(line -> line.contains("payload=apophis_tier_1")).allMatch(line -> line.endsWith("completed=true")), events().toString());
    }
}
