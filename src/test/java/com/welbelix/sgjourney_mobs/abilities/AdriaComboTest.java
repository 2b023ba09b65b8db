package com.welbelix.sgjourney_mobs.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.abilities.ori.AdriaFireBlastAbility;
import com.welbelix.sgjourney_mobs.abilities.ori.AdriaTeleportAbility;
import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Adria's guaranteed combo: the fire blast waits out the teleport's global cooldown, then starts. */
class AdriaComboTest {
    @Test
    void aTeleportFromFarAwayIsFollowedByTheFireBlast() {
        TestGame.server();
        // Ground around the player, where the teleport lands her.
        for (int x = 27020; x <= 27040; x++) {
            for (int z = 26990; z <= 27010; z++) TestGame.overworld().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer player = SpawnEggPlay.playerAt("t2_adria_far_foe", 27030, 64, 27000);
        player.setOnGround(true);
        Adria adria = SpawnEggPlay.useEgg(player, ModItems.ADRIA_SPAWN_EGG.get(), Adria.class, 27000, 64, 27000);
        adria.setTarget(player);
        // She holds her ground, so the distance stays where the teleport leaves it.
        adria.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        MobAbilityController<Adria> abilities = adria.getAbilityController();
        // Her rolls are seeded: the teleport's other link, the flame wave, can win the pick and cannot start before
        // phase three.
        adria.getRandom().setSeed(1L);

        // The casts in the order they start; the one after the teleport is its follow-up.
        List<ResourceLocation> started = new ArrayList<>();
        for (int i = 0; i < 400 && (!started.contains(AdriaTeleportAbility.ID) || started.getLast().equals(AdriaTeleportAbility.ID)); i++) {
            TestGame.tick(1);
            ResourceLocation current = abilities.currentAbilityId();
            if (current != null && (started.isEmpty() || !started.getLast().equals(current))) started.add(current);
        }
        assertEquals(AdriaFireBlastAbility.ID, started.get(started.indexOf(AdriaTeleportAbility.ID) + 1), started.toString());
    }
}
