/*
 * Schedules Tok'ra trader visits to Earth through GalaxyDirector, at most one pending at a time.
 * The Tok'ra must be discovered with at least 250 trust. A one-in-six roll then schedules a TRADER
 * event at a random game tick 2400 to 11999 ticks ahead.
 */
package com.welbelix.sgjourney_mobs.galaxy.directors;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.FactionState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;

import net.minecraft.server.level.ServerLevel;

/**
 * Schedules Tok'ra trader visits once the Tok'ra trust the player enough.
 */
public final class TraderDirector
{
	private static final int MINIMUM_TOKRA_TRUST = 250;
	private static final int TRADER_CHANCE = 6;
	private static final long MINIMUM_DELAY_TICKS = 2400L;
	private static final int ADDITIONAL_DELAY_TICKS = 9600;

	private TraderDirector()
	{
	}

	public static void evaluate(ServerLevel level, GalaxyDirector director)
	{
		if (hasPendingTrader(director))
			return;

		FactionState tokra = director.faction("tokra");

		// A missing Tok'ra faction state, an undiscovered faction or trust below 250 all skip
		// scheduling.
		if (tokra == null || !tokra.discovered() || tokra.trust() < MINIMUM_TOKRA_TRUST)
			return;

		// Checked only after trust qualifies, so each qualifying evaluation has a one-in-six
		// chance of scheduling a visit.
		if (level.getRandom().nextInt(TRADER_CHANCE) != 0)
			return;

		long triggerTimeTicks = level.getGameTime() + randomDelay(level);

		director.scheduleEvent(
				GalaxyEventType.TRADER,
				GalaxyEventPriority.NORMAL,
				"tokra",
				"earth",
				triggerTimeTicks,
				"tokra_trader"
		);

		SGJourneyMobs.LOGGER.debug(
				"TraderDirector scheduled a Tok'ra trader for game time {}.",
				triggerTimeTicks
		);
	}

	/**
	 * Any unfinished TRADER event blocks a new visit, whatever its source or data.
	 */
	private static boolean hasPendingTrader(GalaxyDirector director)
	{
		for (GalaxyEventState event : director.allEvents())
		{
			if (event.completed())
				continue;

			if (event.type() == GalaxyEventType.TRADER)
				return true;
		}

		return false;
	}

	private static long randomDelay(ServerLevel level)
	{
		return MINIMUM_DELAY_TICKS
				+ level.getRandom().nextInt(ADDITIONAL_DELAY_TICKS);
	}
}
