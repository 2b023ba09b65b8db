/*
 * Schedules Apophis raids on Earth through GalaxyDirector, at most one pending raid at a time. A
 * raid needs Apophis alive with at least 250 hate. A random roll, which becomes likelier as hate
 * rises, then decides whether to schedule it. The event's priority comes from the same hate value,
 * and its trigger time is a random delay ahead.
 */
package com.welbelix.sgjourney_mobs.galaxy.directors;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;

import net.minecraft.server.level.ServerLevel;

/**
 * Schedules Apophis raids on Earth.
 */
public final class RaidDirector
{
	private static final int MINIMUM_RAID_HATE = 250;
	private static final long MINIMUM_DELAY_TICKS = 2400L;
	private static final int ADDITIONAL_DELAY_TICKS = 9600;

	private RaidDirector()
	{
	}

	public static void evaluate(ServerLevel level, GalaxyDirector director)
	{
		if (hasPendingRaid(director))
			return;

		SystemLordState apophis = director.systemLord("apophis");

		if (apophis == null || !apophis.alive() || apophis.hate() < MINIMUM_RAID_HATE)
			return;

		// Higher hate makes a raid more likely, up to a one-in-two chance.
		int chanceDivisor = Math.max(2, 9 - apophis.hate() / 125);

		// Worked values: hate 250 gives a divisor of 7 (a 1-in-7 chance), hate 500 gives 5, and
		// from hate 875 upward the clamp holds it at 2.
		if (level.getRandom().nextInt(chanceDivisor) != 0)
			return;

		long triggerTimeTicks = level.getGameTime() + randomDelay(level);
		GalaxyEventPriority priority = choosePriority(apophis.hate());

		director.scheduleEvent(
				GalaxyEventType.RAID,
				priority,
				"goauld",
				"earth",
				triggerTimeTicks,
				"apophis"
		);

		SGJourneyMobs.LOGGER.debug(
				"RaidDirector scheduled an Apophis raid with priority {} for game time {}. Current hate: {}.",
				priority,
				triggerTimeTicks,
				apophis.hate()
		);
	}

	/**
	 * Hate 900 and above is critical, 650–899 high, and anything lower normal. Because evaluate
	 * requires 250 hate, a normal raid here always means 250–649.
	 */
	private static GalaxyEventPriority choosePriority(int hate)
	{
		if (hate >= 900)
		{
			return GalaxyEventPriority.CRITICAL;
		}

		if (hate >= 650)
		{
			return GalaxyEventPriority.HIGH;
		}

		return GalaxyEventPriority.NORMAL;
	}

	/**
	 * Any unfinished RAID event counts, including raids scheduled by other code for other lords,
	 * so any such event blocks a new Apophis raid.
	 */
	private static boolean hasPendingRaid(GalaxyDirector director)
	{
		for (GalaxyEventState galaxyEvent : director.allEvents())
		{
			if (galaxyEvent.completed())
				continue;

			if (galaxyEvent.type() == GalaxyEventType.RAID)
				return true;
		}

		return false;
	}

	/**
	 * The delay falls between 2400 and 11999 ticks.
	 */
	private static long randomDelay(ServerLevel level)
	{
		return MINIMUM_DELAY_TICKS + level.getRandom().nextInt(ADDITIONAL_DELAY_TICKS);
	}
}
