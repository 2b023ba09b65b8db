/*
 * Decides who owns a world after its System Lord falls, and restores missing starting owners.
 * resolveSuccession filters GalaxyDirector's System Lords down to eligible living Goa'uld and
 * hands the world to the one with the most territory, or frees it for the Free Jaffa. It then
 * grants advancements through AdvancementHelper and marks the data dirty. repairInitialOwnership
 * fills in the Abydos and Chulak owners only when they are missing.
 */
package com.welbelix.sgjourney_mobs.galaxy.directors;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.advancements.AdvancementHelper;
import com.welbelix.sgjourney_mobs.advancements.ModAdvancements;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;
import com.welbelix.sgjourney_mobs.galaxy.WorldState;

import java.util.Comparator;

/**
 * Resolves territorial changes caused by universe-level events.
 *
 * After a System Lord is defeated, the surviving Goa'uld System Lord holding
 * the most territory claims the World. If no Goa'uld claimant survives, the
 * World becomes Free Jaffa territory.
 */
public final class TerritoryDirector
{
	private TerritoryDirector()
	{
	}

	/**
	 * Eligible successors are alive, are Goa'uld, are not the defeated lord, and for Cronus only
	 * have a started campaign. Ties in territory go to the lexicographically greatest id, since
	 * max is applied to the id comparison too. An unknown world id returns before any advancement
	 * is granted.
	 */
	public static void resolveSuccession(
			GalaxyDirector director,
			String worldId,
			String defeatedSystemLordId
	)
	{
		WorldState world = director.world(worldId);

		if (world == null)
			return;

		SystemLordState successor =
				director.data()
						.systemLords()
						.stream()
						.filter(SystemLordState::alive)
						.filter(systemLord ->
								!"cronus".equals(systemLord.id())
										|| systemLord.campaignStarted()
						)
						.filter(systemLord -> "goauld".equals(systemLord.factionId()))
						.filter(systemLord -> !systemLord.id().equals(defeatedSystemLordId))
						.max(
								Comparator.comparingInt(SystemLordState::territory)
										.thenComparing(SystemLordState::id)
						)
						.orElse(null);

		if (successor != null)
		{
			world.setOwnerFaction("goauld");
			world.setOwnerSystemLord(successor.id());
			world.setLiberated(false);

			// The winner's territory grows by one, which makes that lord likelier to win later
			// successions.
			successor.setTerritory(successor.territory() + 1);

			SGJourneyMobs.LOGGER.debug(
					"Territory succession: {} claimed world {} after the defeat of {}.",
					successor.id(),
					worldId,
					defeatedSystemLordId
			);
		}
		else
		{
			world.setOwnerFaction("free_jaffa");
			world.setOwnerSystemLord("");
			world.setLiberated(true);

			SGJourneyMobs.LOGGER.debug(
					"Territory succession: world {} became Free Jaffa territory after the defeat of {} because no surviving Goa'uld claimant existed.",
					worldId,
					defeatedSystemLordId
			);
		}

		// Every successful resolution grants the territory advancement. A liberated world also
		// grants the first-liberation one, checked from the world's liberated flag after it has
		// been set.
		AdvancementHelper.grantAll(
				director.server(),
				ModAdvancements.TERRITORY_CHANGED
		);

		if (world.liberated())
		{
			AdvancementHelper.grantAll(
					director.server(),
					ModAdvancements.FIRST_WORLD_LIBERATED
			);
		}

		director.data().setDirty();
	}

	/**
	 * Runs only the two fixed world-to-lord pairs. It never changes a world that already has an
	 * owner lord or whose boss is defeated.
	 */
	public static void repairInitialOwnership(GalaxyDirector director)
	{
		repairWorld(director, "abydos", "ra");
		repairWorld(director, "chulak", "apophis");
	}

	private static void repairWorld(
			GalaxyDirector director,
			String worldId,
			String expectedSystemLordId
	)
	{
		WorldState world = director.world(worldId);
		SystemLordState expectedLord = director.systemLord(expectedSystemLordId);

		// The repair also skips the world when its expected lord is missing or dead, so a fallen
		// lord is never restored as owner. Unlike succession, it leaves the liberated flag and
		// territory counts untouched.
		if (
				world == null
						|| expectedLord == null
						|| world.hasOwnerSystemLord()
						|| world.bossDefeated()
						|| !expectedLord.alive()
		)
			return;

		world.setOwnerFaction("goauld");
		world.setOwnerSystemLord(expectedSystemLordId);

		director.data().setDirty();

		SGJourneyMobs.LOGGER.debug(
				"Repaired owner of world {} to System Lord {}.",
				worldId,
				expectedSystemLordId
		);
	}
}
