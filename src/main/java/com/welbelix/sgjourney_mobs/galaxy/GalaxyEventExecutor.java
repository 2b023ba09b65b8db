/*
 * Runs the galaxy events whose time has come and records each outcome through the director's event
 * manager. Each due event is dispatched by type. RAID and ATMOSPHERIC events are started through
 * their incoming-event classes and are then marked in progress, deferred or completed according to
 * the returned result. The other types are handled at once and passed on for completion. A
 * deferred event is tried again no sooner than RETRY_DELAY_TICKS later, once dueEvents includes it
 * again.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.events.IncomingAtmosphericEvent;
import com.welbelix.sgjourney_mobs.events.IncomingSystemLordRaidEvent;
import com.welbelix.sgjourney_mobs.events.RaidStartResult;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public final class GalaxyEventExecutor {
    /**
     * 1200 ticks, which is one minute of game time at 20 ticks per second.
     */
    private static final long RETRY_DELAY_TICKS = 20L * 60L;

    private GalaxyEventExecutor() {
    }

    public static void executeDueEvents(ServerLevel level) {
        GalaxyDirector director = GalaxyDirector.get(level);
        long currentGameTime = level.getGameTime();
        // dueEvents builds a new map, so changes to the stored event collection during this loop
        // do not disturb the iteration, and events already in progress or completed are left out.
        Map<String, GalaxyEventState> dueEvents = director.events().dueEvents(currentGameTime);

        for (GalaxyEventState event : dueEvents.values()) {
            executeEvent(level, director, event);
        }
    }

    private static void executeEvent(ServerLevel level, GalaxyDirector director, GalaxyEventState event) {
        SGJourneyMobs.LOGGER.debug(
                "Executing galaxy event: id={}, type={}, priority={}, faction={}, world={}, payload={}, gameTime={}",
                event.id(),
                event.type(),
                event.priority(),
                event.factionId(),
                event.worldId(),
                event.payload(),
                level.getGameTime()
        );

        // RAID and ATMOSPHERIC return here, so the switch below only does real work for the types
        // that finish in one step.
        if (event.type() == GalaxyEventType.RAID) {
            executeRaid(level, director, event);
            return;
        }
        if (event.type() == GalaxyEventType.ATMOSPHERIC) {
            executeAtmospheric(level, director, event);
            return;
        }

        // The switch expression has no default, so every GalaxyEventType constant needs a case
        // here, and adding a type will not compile until its case is written.
        boolean started = switch (event.type()) {
            case ATMOSPHERIC, RAID -> false;
            case COMMUNICATION -> {
                executeCommunication(event);
                yield true;
            }
            case TRADER -> {
                executeTrader(event);
                yield true;
            }
            case INTEL -> {
                executeIntel(event);
                yield true;
            }
            case STORY -> {
                executeStory(event);
                yield true;
            }
        };

        if (!started) {
            director.events().deferEvent(event.id(), level.getGameTime() + RETRY_DELAY_TICKS);
            SGJourneyMobs.LOGGER.debug("Galaxy event {} was deferred for a later retry.", event.id());
            return;
        }
        director.completeEvent(event.id());
    }

    private static void executeRaid(ServerLevel level, GalaxyDirector director, GalaxyEventState event) {
        RaidStartResult result = IncomingSystemLordRaidEvent.start(level, event);
        // STARTED flags the event in progress, which keeps dueEvents from picking it up while the
        // wormhole is pending; RETRY_LATER clears that flag and moves the next attempt a minute
        // ahead; CANCEL hands the event to director.completeEvent.
        switch (result) {
            case STARTED -> {
                director.events().markEventInProgress(event.id());
                SGJourneyMobs.LOGGER.debug("Raid event {} began dialing and is awaiting wormhole establishment.", event.id());
            }
            case RETRY_LATER -> {
                director.events().deferEvent(event.id(), level.getGameTime() + RETRY_DELAY_TICKS);
                SGJourneyMobs.LOGGER.debug("Raid event {} was deferred for a later retry.", event.id());
            }
            case CANCEL -> {
                director.completeEvent(event.id());
                SGJourneyMobs.LOGGER.debug("Raid event {} was cancelled because its current requirements cannot be satisfied.", event.id());
            }
        }
    }

    private static void executeAtmospheric(ServerLevel level, GalaxyDirector director,
                                           GalaxyEventState event) {
        // Handles the three results the same way executeRaid does, but writes no log lines.
        switch (IncomingAtmosphericEvent.start(level.getServer(), event)) {
            case STARTED -> director.events().markEventInProgress(event.id());
            case RETRY_LATER -> director.events().deferEvent(
                    event.id(), level.getGameTime() + RETRY_DELAY_TICKS);
            case CANCEL -> director.completeEvent(event.id());
        }
    }

    /**
     * These four handlers only write a debug line, after which executeEvent passes the event to
     * director.completeEvent.
     */
    private static void executeCommunication(GalaxyEventState event) {
        SGJourneyMobs.LOGGER.debug("COMMUNICATION event placeholder executed: {}", event.id());
    }

    private static void executeTrader(GalaxyEventState event) {
        SGJourneyMobs.LOGGER.debug("TRADER event placeholder executed: {}", event.id());
    }

    private static void executeIntel(GalaxyEventState event) {
        SGJourneyMobs.LOGGER.debug("INTEL event placeholder executed: {}", event.id());
    }

    private static void executeStory(GalaxyEventState event) {
        SGJourneyMobs.LOGGER.debug("STORY event placeholder executed: {}", event.id());
    }
}
