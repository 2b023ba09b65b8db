package com.welbelix.sgjourney_mobs.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.ApophisCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaidOwnership;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** J50: the galaxy director's campaigns turn raid kills into System Lord hate and Ori threat; raid mobs never fight each other. */
class GalaxyDirectorTest {
    private static Mob raidMob(Mob mob, String lord, double x) {
        RaidOwnership.setRaidOwner(mob, lord);
        RaidOwnership.setRaidTier(mob, 1);
        mob.moveTo(x, 64, 900);
        TestGame.overworld().addFreshEntity(mob);
        return mob;
    }

    private static void killBy(ServerPlayer player, Mob mob) {
        mob.hurt(TestGame.overworld().damageSources().playerAttack(player), 10_000F);
    }

    @Test
    void raidKillsRaiseTheOwningLordsHateAndTierAndItsBossEndsTheCampaign() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4Hunter");
        GalaxyDirector director = GalaxyDirector.get(level);
        SystemLordState apophis = director.systemLord("apophis");
        apophis.setHate(0);
        // Not yet aware of the player: raid kills mean nothing.
        killBy(player, raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 0));
        assertEquals(0, apophis.hate());

        ApophisCampaign.activate(level, director); // what a player's arrival on Chulak starts
        int start = apophis.hate();
        assertEquals(100, start);
        killBy(player, raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 0));
        assertEquals(start + 25, apophis.hate());
        killBy(player, raidMob(ModEntities.SERPENT_GUARD.get().create(level), "", 0));
        raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 0).hurt(level.damageSources().generic(), 10_000F);
        assertEquals(start + 25, apophis.hate(), "unowned kills and kills not made by a player add nothing");

        apophis.setHate(240);
        killBy(player, raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 0));
        assertEquals(265, apophis.hate());
        assertEquals(2, apophis.raidStrength());
        assertTrue(player.getReceivedMessages().stream().map(Component::getString).anyMatch("Apophis has escalated his response. Raid Tier 2 unlocked."::equals));

        killBy(player, raidMob(ModEntities.SYSTEM_LORD.get().create(level), "apophis", 0));
        assertFalse(apophis.alive());
        assertTrue(director.boss("apophis").defeated());
        assertTrue(player.getReceivedMessages().stream().map(Component::getString).anyMatch("Apophis has been defeated."::equals));
    }

    @Test
    void oriKillsRaiseOriThreatOnlyOnceTheOriAreDiscovered() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4Crusader");
        GalaxyDirector director = GalaxyDirector.get(level);
        FactionState ori = director.faction("ori");
        ori.setDiscovered(false);
        int before = ori.threat();
        killBy(player, raidMob(ModEntities.ORI_LIEUTENANT.get().create(level), "ori", 0));
        assertEquals(before, ori.threat());
        director.discoverFaction("ori");
        killBy(player, raidMob(ModEntities.ORI_LIEUTENANT.get().create(level), "ori", 0));
        killBy(player, raidMob(ModEntities.ORI_SOLDIER.get().create(level), "ori", 0));
        assertEquals(before + 35, ori.threat());
    }

    @Test
    void raidMobsDropEachOtherAsTargetsAndHuntThePlayer() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4Bait");
        player.teleportTo(level, 105, 64, 905, 0, 0);
        Mob first = raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 100);
        Mob second = raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 102);
        GalaxyRaidAggressionHandler.markAsGalaxyRaidMob(first);
        GalaxyRaidAggressionHandler.markAsGalaxyRaidMob(second);
        first.setTarget(second);
        TestGame.tick(10);
        assertSame(player, first.getTarget());
        assertTrue(second.getTarget() == null || second.getTarget() == player);
    }
}
