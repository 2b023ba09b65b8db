package com.welbelix.sgjourney_mobs.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.CompanionEntity;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A companion token deploys and dismisses its companion, keeping its recovery; the medical kit heals the token. */
class CompanionTokenTest {
    @Test
    void tokenDeploysAndDismissesAndTheMedicalKitRestoresRecovery() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_token_owner", 15000, 64, 15000);
        ItemStack token = new ItemStack(ModItems.SG_MARINE_TOKEN.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, token);

        token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        CompanionEntity marine = (CompanionEntity) CompanionTokenItem.findDeployed(player, token);
        assertTrue(marine.isOwnedBy(player));
        assertTrue(CompanionTokenItem.isDeployed(token));

        // While deployed the token follows the companion's health; dismissing keeps it.
        marine.setHealth(marine.getMaxHealth() / 2.0F);
        TestGame.tick(20);
        assertEquals(50, CompanionTokenItem.getRecovery(token));
        token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        assertTrue(marine.isRemoved());
        assertFalse(CompanionTokenItem.isDeployed(token));
        assertEquals(50, CompanionTokenItem.getRecovery(token));

        // The kit in the main hand treats the token in the off hand: +25, one kit used.
        ItemStack kits = new ItemStack(ModItems.MEDICAL_KIT.get(), 2);
        player.setItemInHand(InteractionHand.OFF_HAND, token);
        player.setItemInHand(InteractionHand.MAIN_HAND, kits);
        kits.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        assertEquals(75, CompanionTokenItem.getRecovery(token));
        assertEquals(1, kits.getCount());

        // An incapacitated token will not deploy.
        CompanionTokenItem.setRecovery(token, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, token);
        token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        assertNull(CompanionTokenItem.findDeployed(player, token));
        assertFalse(CompanionTokenItem.isDeployed(token));
    }
}
