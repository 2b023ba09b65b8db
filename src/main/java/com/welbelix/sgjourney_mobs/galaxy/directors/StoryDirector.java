/*
 * Keeps boss and System Lord state consistent and opens boss addresses when the story allows. Each
 * evaluate first copies every defeated boss's result onto its System Lord and world. It then
 * checks whether Apophis, and Cronus once his campaign has started, meet the hate and
 * ally-intelligence conditions. Unlocking goes through GalaxyDirector's discover and unlock calls.
 */
package com.welbelix.sgjourney_mobs.galaxy.directors;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.BossState;
import com.welbelix.sgjourney_mobs.galaxy.FactionState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;
import com.welbelix.sgjourney_mobs.galaxy.WorldState;

import net.minecraft.server.level.ServerLevel;

/**
 * Manages boss availability and boss defeats.
 */
public final class StoryDirector
{
	/**
	 * A lord needs at least this much hate before his boss address can open.
	 */
	private static final int BOSS_ADDRESS_HATE_REQUIRED = 1000;
	/**
	 * Either the Tok'ra or the Asgard must reach this trust, and be discovered, to supply the
	 * intelligence.
	 */
	private static final int INTELLIGENCE_TRUST_REQUIRED = 750;

	private StoryDirector()
	{
	}

	public static void evaluate(ServerLevel level, GalaxyDirector director)
	{
		synchronizeDefeatedBosses(director);
		evaluateAddressUnlock(director, "apophis");

		SystemLordState cronus = director.systemLord("cronus");
		if (cronus != null && cronus.campaignStarted())
			evaluateAddressUnlock(director, "cronus");
	}

	/**
	 * Runs on every evaluation and is idempotent. A defeated boss marks its System Lord dead and
	 * its world boss-defeated, raising story progress to at least 1 without lowering a higher
	 * value. Data is marked dirty only when something actually changed.
	 */
	private static void synchronizeDefeatedBosses(GalaxyDirector director)
	{
		for (BossState boss : director.data().bosses())
		{
			if (!boss.defeated())
				continue;

			SystemLordState systemLord = director.systemLord(boss.id());

			if (systemLord != null && systemLord.alive())
			{
				systemLord.setAlive(false);
				director.data().setDirty();
			}

			WorldState world = director.world(boss.worldId());

			// A boss whose world id resolves to nothing still marks its lord dead; only the world
			// update is skipped.
			if (world == null)
				continue;

			boolean changed = false;

			if (!world.bossDefeated())
			{
				world.setBossDefeated(true);
				changed = true;
			}

			if (world.storyProgress() < 1)
			{
				world.setStoryProgress(1);
				changed = true;
			}

			if (changed)
			{
				director.data().setDirty();
			}
		}
	}

	/**
	 * Does nothing once the boss is defeated or its address is already open, so repeated
	 * evaluations unlock at most once. The boss and the System Lord are looked up by the same id,
	 * so both must exist under that id.
	 */
	private static void evaluateAddressUnlock(
			GalaxyDirector director,
			String systemLordId
	)
	{
		BossState boss = director.boss(systemLordId);
		SystemLordState systemLord = director.systemLord(systemLordId);

		if (boss == null || systemLord == null || boss.defeated() || boss.addressUnlocked())
			return;

		if (systemLord.hate() < BOSS_ADDRESS_HATE_REQUIRED)
			return;

		FactionState tokra = director.faction("tokra");
		FactionState asgard = director.faction("asgard");

		boolean tokraIntelligence = tokra != null
				&& tokra.discovered()
				&& tokra.trust() >= INTELLIGENCE_TRUST_REQUIRED;

		boolean asgardIntelligence = asgard != null
				&& asgard.discovered()
				&& asgard.trust() >= INTELLIGENCE_TRUST_REQUIRED;

		if (!tokraIntelligence && !asgardIntelligence)
			return;

		// The boss and the System Lord are both made discovered before the address unlock, so all
		// three are set together in one pass.
		director.discoverBoss(systemLordId);
		director.discoverSystemLord(systemLordId);
		director.unlockBossAddress(systemLordId);

		SGJourneyMobs.LOGGER.debug(
				"StoryDirector unlocked {}'s boss address after hate and intelligence requirements were met.",
				systemLordId
		);
	}
}
