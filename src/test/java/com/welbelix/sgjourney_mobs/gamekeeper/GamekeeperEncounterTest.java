/*
 * Drives a Gamekeeper spawned from its egg on a stone pad, with AI off so only his saved fields
 * change his state. Editing and reloading his save data puts him on the edge of escaping. A player
 * hit must then reset his channel and chase counters, and a killing blow must leave gold pile
 * blocks and emerald item drops nearby.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The Gamekeeper encounter: an escape that a hit interrupts, and gold piles and emeralds when he falls. */
class GamekeeperEncounterTest {
    @Test
    void aHitInterruptsTheEscapeAndHisDeathLeavesGoldAndEmeralds() {
        TestGame.server();
        ServerLevel level = TestGame.overworld();
        // A 9x9 stone floor at y 63 centred on (13000, 13000) gives the keeper, the player and the
        // gold piles solid ground at y 64.
        for (BlockPos floor : BlockPos.betweenClosed(new BlockPos(12996, 63, 12996), new BlockPos(13004, 63, 13004))) {
            level.setBlock(floor.immutable(), Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer player = SpawnEggPlay.playerAt("t2_gamekeeper_player", 13003, 64, 13000);
        GamekeeperEntity keeper = SpawnEggPlay.useEgg(player, ModItems.GAMEKEEPER_SPAWN_EGG.get(), GamekeeperEntity.class, 13000, 64, 13000);
        keeper.setNoAi(true);

        // A keeper saved just before his escape starts channelling and warns the player.
        CompoundTag saved = new CompoundTag();
        keeper.addAdditionalSaveData(saved);
        // Chase is set to 399 with Activated on, and the tag is read back into the same entity;
        // two ticks later the player must have received the escape warning.
        saved.putInt("Chase", 399);
        saved.putBoolean("Activated", true);
        keeper.readAdditionalSaveData(saved);
        TestGame.tick(2);
        assertTrue(player.getReceivedMessages().stream().anyMatch(line -> line.getString().startsWith("The Gamekeeper is escaping!")));
        // hurt returns true only if the hit landed; the saved tag afterwards must show Channel
        // reset to 0 and Chase pulled back to 300.
        assertTrue(keeper.hurt(player.damageSources().playerAttack(player), 1.0F));
        CompoundTag afterHit = new CompoundTag();
        keeper.addAdditionalSaveData(afterHit);
        assertEquals(0, afterHit.getInt("Channel"));
        assertEquals(300, afterHit.getInt("Chase"));

        // Clearing the invulnerability frames left by the first hit lets the 100-point blow land
        // at once and kill him.
        keeper.invulnerableTime = 0;
        keeper.hurt(player.damageSources().playerAttack(player), 100.0F);
        assertFalse(keeper.isAlive());
        long piles = 0;
        // Gold piles are searched in a 7x7 square at y 64 around the spawn point, and emeralds as
        // item entities in a wider 20x10x20 box.
        for (BlockPos spot : BlockPos.betweenClosed(new BlockPos(12997, 64, 12997), new BlockPos(13003, 64, 13003))) {
            if (level.getBlockState(spot).is(ModBlocks.GOLD_PILE.get())) piles++;
        }
        assertTrue(piles > 0);
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, new AABB(12990, 60, 12990, 13010, 70, 13010),
                item -> item.getItem().is(Items.EMERALD)).isEmpty());
    }
}
