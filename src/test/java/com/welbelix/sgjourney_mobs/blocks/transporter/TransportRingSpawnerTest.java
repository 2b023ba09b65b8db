/*
 * Tests a transport ring spawner. A spawn egg placed on the block both consumes the egg and sets
 * the mob to System Lords. A wave then begins only while a player is within range. After a delay
 * the rings connect, and four mobs arrive above the rings. The lords helper counts System Lords
 * near the block, and each test discards them afterwards. The second test places a new egg while
 * the rings are already connected and checks that a full wave still arrives.
 */
package com.welbelix.sgjourney_mobs.blocks.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.block_entities.transporter.GoauldTransportRingsEntity;
import org.junit.jupiter.api.Test;

/** Transport ring spawner beams in waves of the egg's mob while a player is near. */
class TransportRingSpawnerTest {
    /**
     * Both tests place their spawner into this one shared overworld, at the base from
     * BlockPlay.area().
     */
    private final ServerLevel level = TestGame.overworld();

    /**
     * The box is the block's own cube grown by 6 on every side, so 13 blocks across. The null
     * entity argument leaves no entity excluded.
     */
    private long lords(BlockPos pos) {
        return level.getEntities((Entity) null, new AABB(pos).inflate(6), e -> e.getType() == ModEntities.SYSTEM_LORD.get()).size();
    }

    @Test
    void eggSetsTheMobAndANearbyPlayerTriggersAWaveOfFour() {
        BlockPos base = BlockPlay.area();
        // The operator sets it up, then walks away: no countdown without a player within 16 blocks.
        ServerPlayer player = BlockPlay.player("ring_keeper", base.north(3), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.TRANSPORT_RING_SPAWNER.get()), base.below());
        assertTrue(level.getBlockState(base).is(ModBlocks.TRANSPORT_RING_SPAWNER.get()));
        BlockPlay.place(player, new ItemStack(ModItems.SYSTEM_LORD_SPAWN_EGG.get()), base);
        // An empty main hand shows the egg was consumed when it was placed on the spawner.
        assertTrue(player.getMainHandItem().isEmpty());
        // Forty blocks south is well beyond the 16-block range, so 80 ticks pass with no
        // countdown.
        player.moveTo(base.getX(), base.getY(), base.getZ() + 40);
        BlockPlay.tickOverworld(80);
        assertEquals(0, lords(base));

        // Back in range: after the 20-tick delay and the rings' travel, four arrive above the rings.
        player.moveTo(base.getX() + 0.5, base.getY(), base.getZ() - 2.5);
        // 80 ticks cover the 20-tick delay and the rings' travel.
        BlockPlay.tickOverworld(80);
        assertEquals(4, lords(base));
        // The wave is discarded so its mobs do not stay in the shared overworld.
        level.getEntities((Entity) null, new AABB(base).inflate(6), e -> e.getType() == ModEntities.SYSTEM_LORD.get()).forEach(Entity::discard);
    }

    @Test
    void anEggUsedWhileTheRingsAreConnectedRestartsTheSpawner() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("ring_resetter", base.north(3), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.TRANSPORT_RING_SPAWNER.get()), base.below());
        BlockPlay.place(player, new ItemStack(ModItems.SYSTEM_LORD_SPAWN_EGG.get()), base);
        // 25 ticks is past the 20-tick delay, so the rings are connected when the second egg is
        // placed.
        BlockPlay.tickOverworld(25);
        assertTrue(((GoauldTransportRingsEntity) level.getBlockEntity(base)).isConnected());

        // A second egg mid-sequence ends that sequence; the next wave still comes.
        BlockPlay.place(player, new ItemStack(ModItems.SYSTEM_LORD_SPAWN_EGG.get()), base);
        // 120 ticks leave room for the interrupted sequence to end and a whole new wave to arrive.
        BlockPlay.tickOverworld(120);
        assertEquals(4, lords(base));
        level.getEntities((Entity) null, new AABB(base).inflate(6), e -> e.getType() == ModEntities.SYSTEM_LORD.get()).forEach(Entity::discard);
    }
}
