/*
 * Schedules at most one pending atmospheric message event toward Earth at a time. Each evaluate
 * call first checks GalaxyDirector's events for an unfinished one, then rolls a one-in-six chance.
 * chooseCommunication picks a sender and payload from Tok'ra and Asgard trust plus a percentile
 * roll. The event is scheduled for a random future game tick with the payload's enum name as its
 * data.
 */
package com.welbelix.sgjourney_mobs.galaxy.directors;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.AtmosphericPayload;
import com.welbelix.sgjourney_mobs.galaxy.FactionState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;

import net.minecraft.server.level.ServerLevel;

/**
 * Schedules atmospheric communications from allied factions and the SGC.
 */
public final class CommunicationDirector
{
	/**
	 * Used as the nextInt bound, so each evaluation without a pending message has a one-in-six
	 * chance to schedule one.
	 */
	private static final int COMMUNICATION_CHANCE = 6;
	/**
	 * With the additional range below, triggers land between 2400 and 11999 ticks after the
	 * current game time.
	 */
	private static final long MINIMUM_DELAY_TICKS = 2400L;
	private static final int ADDITIONAL_DELAY_TICKS = 9600;

	private CommunicationDirector()
	{
	}

	public static void evaluate(ServerLevel level, GalaxyDirector director)
	{
		if (hasPendingCommunication(director))
			return;

		if (level.getRandom().nextInt(COMMUNICATION_CHANCE) != 0)
			return;

		CommunicationChoice choice = chooseCommunication(level, director);
		long triggerTimeTicks = level.getGameTime() + randomDelay(level);

		director.scheduleEvent(
				GalaxyEventType.ATMOSPHERIC,
				GalaxyEventPriority.NORMAL,
				choice.factionId(),
				"earth",
				triggerTimeTicks,
				choice.payload().name()
		);

		SGJourneyMobs.LOGGER.debug(
				"CommunicationDirector scheduled payload {} from faction {} for game time {}.",
				choice.payload(),
				choice.factionId(),
				triggerTimeTicks
		);
	}

	/**
	 * One roll from 0 to 99 decides the result. With both factions available, Tok'ra gets 0–39
	 * (40%), Asgard 40–54 (15%), silence 55–74, an unknown signal 75–96, and Komtraya 97–99 (3%).
	 * If Tok'ra is unavailable, Asgard takes 0–54, and if neither is available, silence takes
	 * 0–74.
	 */
	private static CommunicationChoice chooseCommunication(
			ServerLevel level,
			GalaxyDirector director
	) {
		FactionState tokra = director.faction("tokra");
		FactionState asgard = director.faction("asgard");

		boolean tokraAvailable = tokra != null
				&& tokra.discovered()
				&& tokra.trust() >= 100;

		boolean asgardAvailable = asgard != null
				&& asgard.discovered()
				&& asgard.trust() >= 250;

		int roll = level.getRandom().nextInt(100);

		if (tokraAvailable && roll < 40)
		{
			return new CommunicationChoice("tokra", AtmosphericPayload.TOKRA_PING);
		}

		if (asgardAvailable && roll < 55)
		{
			return new CommunicationChoice("asgard", AtmosphericPayload.ASGARD_PING);
		}

		if (roll < 75)
		{
			return new CommunicationChoice("sgc", AtmosphericPayload.SILENT);
		}

		if (roll < 97)
		{
			return new CommunicationChoice("sgc", AtmosphericPayload.UNKNOWN_SIGNAL);
		}

		return new CommunicationChoice("sgc", AtmosphericPayload.KOMTRAYA);
	}

	/**
	 * Any unfinished atmospheric event blocks a new one, whichever faction scheduled it.
	 */
	private static boolean hasPendingCommunication(GalaxyDirector director)
	{
		for (GalaxyEventState galaxyEvent : director.allEvents())
		{
			if (galaxyEvent.completed())
				continue;

			if (galaxyEvent.type() == GalaxyEventType.ATMOSPHERIC)
				return true;
		}

		return false;
	}

	private static long randomDelay(ServerLevel level)
	{
		return MINIMUM_DELAY_TICKS + level.getRandom().nextInt(ADDITIONAL_DELAY_TICKS);
	}

	private record CommunicationChoice(
			String factionId,
			AtmosphericPayload payload
	)
	{
	}
}
