/*
 * Drives the galaxy director through GalaxyDirector.get(level) and player kills of mobs tagged
 * with a raid owner and tier. Each test first sets the values it reads, such as hate or discovery.
 * The clock and save tests restore what they change in finally blocks, because the director's
 * state stays in the same world for later tests. Covered are Apophis's hate gains, tier unlock and
 * defeat, Ori threat gated by discovery, raid mobs retargeting onto the player, the evaluation
 * grid, and a save and load round trip.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.ApophisCampaign;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaidOwnership;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** The galaxy director's campaigns turn raid kills into System Lord hate and Ori threat; raid mobs never fight each other; the clock runs it on a 36 000-tick grid; its state is saved. */
class GalaxyDirectorTest {
    /**
     * Tags the mob with an owning lord (empty for none) and raid tier 1, places it at z 900 on the
     * given x, and adds it to the overworld so its death goes through the world's kill handling.
     */
    private static Mob raidMob(Mob mob, String lord, double x) {
        RaidOwnership.setRaidOwner(mob, lord);
        RaidOwnership.setRaidTier(mob, 1);
        mob.moveTo(x, 64, 900);
        TestGame.overworld().addFreshEntity(mob);
        return mob;
    }

    private static void killBy(ServerPlayer player, Mob mob) {
        // 10 000 damage from a player attack makes this a kill by that player.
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
        // Hate stays at 0 because the campaign has not started.
        assertEquals(0, apophis.hate());

        ApophisCampaign.activate(level, director); // what a player's arrival on Chulak starts
        int start = apophis.hate();
        // Activation brings Apophis's hate to 100.
        assertEquals(100, start);
        killBy(player, raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 0));
        // Each player kill of an Apophis-owned mob adds 25 hate.
        assertEquals(start + 25, apophis.hate());
        killBy(player, raidMob(ModEntities.SERPENT_GUARD.get().create(level), "", 0));
        // Generic damage is not a player attack, so this kill is credited to no player.
        raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 0).hurt(level.damageSources().generic(), 10_000F);
        assertEquals(start + 25, apophis.hate(), "unowned kills and kills not made by a player add nothing");

        // From 240 hate, one kill gives 265, which must raise raid strength to 2 and announce the
        // tier to the player.
        apophis.setHate(240);
        killBy(player, raidMob(ModEntities.SERPENT_GUARD.get().create(level), "apophis", 0));
        assertEquals(265, apophis.hate());
        assertEquals(2, apophis.raidStrength());
        assertTrue(player.getReceivedMessages().stream().map(Component::getString).anyMatch("Apophis has escalated his response. Raid Tier 2 unlocked."::equals));

        // Killing the apophis-owned System Lord marks the lord dead and the boss defeated.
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
        // Before discovery the kill adds nothing; after it, a lieutenant and a soldier together
        // add 35.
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
        // first targets a fellow raid mob; within 10 ticks it must drop that target for the player
        // standing 5 blocks away.
        first.setTarget(second);
        TestGame.tick(10);
        assertSame(player, first.getTarget());
        // second may have no target yet after 10 ticks, so null is accepted.
        assertTrue(second.getTarget() == null || second.getTarget() == player);
    }

    @Test
    void theClockEvaluatesOnceWhenDueAndKeepsTheThirtyMinuteGrid() {
        var level = TestGame.overworld();
        GalaxyDirector director = GalaxyDirector.get(level);
        SystemLordState apophis = director.systemLord("apophis");
        // save() captures Apophis's state so that finally can restore each field.
        var saved = apophis.save();
        boolean bossDefeated = director.boss("apophis").defeated();
        var eventsBefore = director.events().events().stream().map(GalaxyEventState::id).toList();
        try {
            director.boss("apophis").setDefeated(false);
            // A campaign whose tier lags its hate; the evaluation brings the tier up (no raid: its cooldown runs).
            apophis.setAlive(true);
            apophis.setAwareOfPlayer(true);
            apophis.setCampaignStarted(true);
            apophis.setHate(265);
            apophis.setRaidStrength(1);
            // Setting the last raid time to now keeps the raid cooldown running, so the evaluation
            // changes only the tier.
            apophis.setLastRaidGameTime(level.getGameTime());
            long missed = Math.max(1, level.getGameTime() - 5); // zero would mean "not scheduled yet"
            director.data().setNextDirectorEvaluation(missed);
            // The evaluation was due 5 ticks ago, so a single tick runs it and moves the schedule
            // forward.
            TestGame.tick(1);
            assertEquals(2, apophis.raidStrength());
            long next = director.data().nextDirectorEvaluation();
            // next must be a whole number of intervals after missed: with the 36 000-tick grid and
            // missed at 1000, next may be 37 000 but never 37 005.
            assertEquals(0, (next - missed) % GalaxyClock.DIRECTOR_EVALUATION_INTERVAL, "missed slots are skipped on the grid");
            assertTrue(next > level.getGameTime() && next <= level.getGameTime() + GalaxyClock.DIRECTOR_EVALUATION_INTERVAL);
            apophis.setRaidStrength(1);
            TestGame.tick(1);
            // After resetting strength to 1, another tick leaves it at 1, because the next slot is
            // still ahead.
            assertEquals(1, apophis.raidStrength(), "not due again until the next slot");
        } finally {
            // Events the evaluation may have scheduled (communications, traders) would fire in later tests.
            director.data().events().removeIf(event -> !eventsBefore.contains(event.id()));
            director.boss("apophis").setDefeated(bossDefeated);
            // Fields are copied from a loaded copy of the saved tag back onto the same object the
            // director holds.
            SystemLordState old = SystemLordState.load(saved);
            apophis.setAlive(old.alive());
            apophis.setAwareOfPlayer(old.awareOfPlayer());
            apophis.setCampaignStarted(old.campaignStarted());
            apophis.setHate(old.hate());
            apophis.setRaidStrength(old.raidStrength());
            apophis.setLastRaidGameTime(old.lastRaidGameTime());
        }
    }

    @Test
    void galaxyStateSurvivesASaveAndLoad() {
        var level = TestGame.overworld();
        var provider = level.registryAccess();
        GalaxySaveData data = GalaxySaveData.get(level);
        WorldState abydos = data.getWorld("abydos");
        // The three Abydos values are read first so that finally can restore them.
        int threat = abydos.threatLevel(), story = abydos.storyProgress();
        boolean liberated = abydos.liberated();
        try {
            abydos.setThreatLevel(threat + 7);
            abydos.setStoryProgress(story + 3);
            // Every value is changed before saving, so a load that fell back to its old or default
            // values would not match.
            abydos.setLiberated(!liberated);
            var tag = data.save(new CompoundTag(), provider);
            GalaxySaveData copy = GalaxySaveData.load(tag, provider);
            assertEquals(threat + 7, copy.getWorld("abydos").threatLevel());
            // Saving the loaded copy must produce an equal tag, which covers every saved field and
            // not only threat.
            assertEquals(tag, copy.save(new CompoundTag(), provider), "everything saved loads back the same");
        } finally {
            abydos.setThreatLevel(threat);
            abydos.setStoryProgress(story);
            abydos.setLiberated(liberated);
        }
    }
}
