/*
 * Drives companions through the calls a player would make. Using a token deploys its companion,
 * findDeployed looks it up again by owner and token, and interact or interactOn play the part of
 * clicks on it. The tests check that a sneaking click with an empty hand toggles sitting, a plain
 * click with a weapon equips it and an empty click reports status, and that strangers get PASS.
 * They also check that the companion targets the owner's attacker, follows the owner to another
 * level unless seated, and is removed on lethal damage with its token left undeployed.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Companion behaviour: owner clicks sit it, show its status, equip it; it takes on the owner's attacker, follows across dimensions unless seated and is rescued into its token on death; a token-turned Jaffa never turns on its owner or players. */
class CompanionBehaviourTest {
    @Test
    void ownerClicksSitAndEquipItItFightsTheOwnersAttackerAndDeathReturnsItToItsToken() {
        TestGame.server();
        ServerPlayer owner = SpawnEggPlay.playerAt("t2_companion_lead", 17000, 64, 17000);
        ItemStack token = new ItemStack(ModItems.SG_MARINE_TOKEN.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, token);
        // Using the token spawns the companion; findDeployed then finds it by owner and token.
        token.use(TestGame.overworld(), owner, InteractionHand.MAIN_HAND);
        CompanionEntity marine = (CompanionEntity) CompanionTokenItem.findDeployed(owner, token);

        // The token goes to the second hotbar slot; the main hand is now empty.
        owner.getInventory().setItem(1, token);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setShiftKeyDown(true);
        // A sneaking click with an empty hand toggles sitting, so two clicks leave it standing
        // again.
        marine.interact(owner, InteractionHand.MAIN_HAND);
        assertTrue(marine.isOrderedToSit());
        marine.interact(owner, InteractionHand.MAIN_HAND);
        assertFalse(marine.isOrderedToSit());
        owner.setShiftKeyDown(false);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.P90.get()));
        // A plain click with a weapon moves it from the owner's hand into the companion's main
        // hand.
        marine.interact(owner, InteractionHand.MAIN_HAND);
        assertSame(ModItems.P90.get(), marine.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
        assertTrue(owner.getMainHandItem().isEmpty());

        SerpentGuard attacker = SpawnEggPlay.useEgg(owner, ModItems.SERPENT_GUARD_SPAWN_EGG.get(), SerpentGuard.class, 17004, 64, 17004);
        // Frozen by setNoAi, so only the hurt below links it to the marine.
        attacker.setNoAi(true);
        TestGame.tick(3);
        // The owner's damage names the attacker as its source; two ticks later the marine targets
        // it.
        owner.hurt(owner.damageSources().mobAttack(attacker), 1.0F);
        TestGame.tick(2);
        assertEquals(attacker, marine.getTarget());

        // Lethal damage removes the marine; the token's recovery reads 0, it is no longer
        // deployed, and the owner gets a message ending in the incapacitated notice.
        marine.hurt(owner.damageSources().mobAttack(attacker), 1000.0F);
        assertTrue(marine.isRemoved());
        assertEquals(0, CompanionTokenItem.getRecovery(token));
        assertFalse(CompanionTokenItem.isDeployed(token));
        assertTrue(owner.getReceivedMessages().stream().anyMatch(line -> line.getString().endsWith("has been incapacitated. Their token requires medical treatment.")));
    }

    @Test
    void aCompanionFollowsItsOwnerIntoAnotherDimensionUnlessSeated() {
        TestGame.server();
        ServerPlayer owner = SpawnEggPlay.playerAt("t2_companion_traveller", 17200, 64, 17000);
        ItemStack token = new ItemStack(ModItems.SG_MARINE_TOKEN.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, token);
        token.use(TestGame.overworld(), owner, InteractionHand.MAIN_HAND);
        // A second companion is ordered to sit before the owner leaves.
        ItemStack seatedToken = new ItemStack(ModItems.SG_MARINE_TOKEN.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, seatedToken);
        seatedToken.use(TestGame.overworld(), owner, InteractionHand.MAIN_HAND);
        CompanionEntity seated = (CompanionEntity) CompanionTokenItem.findDeployed(owner, seatedToken);
        owner.getInventory().setItem(1, seatedToken);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setShiftKeyDown(true);
        seated.interact(owner, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        assertTrue(seated.isOrderedToSit());
        owner.setItemInHand(InteractionHand.MAIN_HAND, token);
        // Picks a level other than the overworld; when there are several, the last one found wins.
        net.minecraft.server.level.ServerLevel elsewhere = null;
        for (net.minecraft.server.level.ServerLevel level : TestGame.server().getAllLevels()) {
            if (level != TestGame.overworld()) elsewhere = level;
        }
        owner.teleportTo(elsewhere, 100.5, 70, 100.5, 0.0F, 0.0F);
        // After 21 ticks the standing companion must be in the owner's new level within 3 blocks
        // of them, while the seated one stays in the overworld.
        TestGame.tick(21);
        net.minecraft.world.entity.Mob marine = CompanionTokenItem.findDeployed(owner, token);
        assertSame(elsewhere, marine.level());
        assertTrue(marine.distanceTo(owner) < 3.0F);
        assertSame(TestGame.overworld(), CompanionTokenItem.findDeployed(owner, seatedToken).level());
    }

    @Test
    void anEmptyHandShowsTheStatusANewWeaponSendsTheOldOneBackAndStrangersAreIgnored() {
        TestGame.server();
        ServerPlayer owner = SpawnEggPlay.playerAt("t2_companion_status", 17400, 64, 17000);
        ItemStack token = new ItemStack(ModItems.SG_MARINE_TOKEN.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, token);
        token.use(TestGame.overworld(), owner, InteractionHand.MAIN_HAND);
        CompanionEntity marine = (CompanionEntity) CompanionTokenItem.findDeployed(owner, token);
        owner.getInventory().setItem(1, token);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // Health of 10 makes the status read 10.0; the maximum is printed rounded up, as Math.ceil
        // builds the expected text.
        marine.setHealth(10.0F);
        marine.interact(owner, InteractionHand.MAIN_HAND);
        String status = owner.getReceivedMessages().getLast().getString();
        assertTrue(status.contains(": 10.0/" + Math.ceil(marine.getMaxHealth()) + " health — following"), status);

        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.P90.get()));
        marine.interact(owner, InteractionHand.MAIN_HAND);
        // A second weapon replaces the P90, which goes back into the owner's inventory.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ZAT.get()));
        marine.interact(owner, InteractionHand.MAIN_HAND);
        assertSame(ModItems.ZAT.get(), marine.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
        assertTrue(owner.getInventory().contains(new ItemStack(ModItems.P90.get())), "the replaced P90 went back to the owner");

        ServerPlayer stranger = SpawnEggPlay.playerAt("t2_companion_stranger", 17400, 64, 17002);
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.P90.get()));
        // A stranger's click returns PASS and changes nothing: the marine keeps the ZAT and the
        // stranger keeps the P90.
        assertEquals(InteractionResult.PASS, marine.interact(stranger, InteractionHand.MAIN_HAND));
        assertSame(ModItems.ZAT.get(), marine.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
        assertFalse(stranger.getMainHandItem().isEmpty());
    }

    @Test
    void aTokenJaffaNeverTurnsOnItsOwnerOrPlayersSitsOnCommandAndIsRescuedOnDeath() {
        TestGame.server();
        ServerPlayer owner = SpawnEggPlay.playerAt("t2_jaffa_lead", 17600, 64, 17000);
        ItemStack token = new ItemStack(ModItems.SERPENT_GUARD_TOKEN.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, token);
        token.use(TestGame.overworld(), owner, InteractionHand.MAIN_HAND);
        Mob jaffa = CompanionTokenItem.findDeployed(owner, token);
        // Frozen by setNoAi, so only the calls below set its target or deal its damage.
        jaffa.setNoAi(true);

        ServerPlayer bystander = SpawnEggPlay.playerAt("t2_jaffa_bystander", 17602, 64, 17000);
        // setTarget is refused for the owner and for any other player, leaving the target null.
        jaffa.setTarget(owner);
        assertNull(jaffa.getTarget(), "never its owner");
        jaffa.setTarget(bystander);
        assertNull(jaffa.getTarget(), "never a player");
        // A hit from the Jaffa on a player is cancelled, so the bystander keeps the default 20
        // health.
        bystander.hurt(bystander.damageSources().mobAttack(jaffa), 4.0F);
        assertEquals(20.0F, bystander.getHealth(), "its blows on a player are cancelled");

        // The owner sneak-clicks it with an empty hand, as the game posts a right-click on an entity.
        owner.getInventory().setItem(1, token);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setShiftKeyDown(true);
        // interactOn goes through the player's own right-click path instead of calling the mob
        // directly.
        owner.interactOn(jaffa, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        // Sitting is read from CompanionMobData, as the Jaffa is handled as a plain Mob, not a
        // CompanionEntity.
        assertTrue(CompanionMobData.isSitting(jaffa));

        // Generic lethal damage also ends in removal and leaves the token undeployed.
        jaffa.hurt(owner.damageSources().generic(), 10000.0F);
        assertTrue(jaffa.isRemoved());
        assertEquals(0, CompanionTokenItem.getRecovery(token));
        assertFalse(CompanionTokenItem.isDeployed(token), "rescued into its token");
    }
}
