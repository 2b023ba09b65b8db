/*
 * Creates and updates galaxy events stored in GalaxySaveData and selects the ones ready to run. An
 * event is due while it is neither completed nor in progress and its next attempt time has been
 * reached. markEventInProgress takes an event out of that set, deferEvent returns it with a later
 * attempt time, and completeEvent removes it. Each successful change marks the save data dirty.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class GalaxyEventManager {
    private final GalaxySaveData data;

    public GalaxyEventManager(GalaxySaveData data) {
        this.data = data;
    }

    public GalaxyEventState getEvent(String id) {
        return data.getEvent(id);
    }

    public Collection<GalaxyEventState> events() {
        return data.events();
    }

    public GalaxyEventState scheduleEvent(
            GalaxyEventType type,
            GalaxyEventPriority priority,
            String factionId,
            String worldId,
            long triggerGameTime
    ) {
        return scheduleEvent(type, priority, factionId, worldId, triggerGameTime, "");
    }

    public GalaxyEventState scheduleEvent(
            GalaxyEventType type,
            GalaxyEventPriority priority,
            String factionId,
            String worldId,
            long triggerGameTime,
            String payload
    ) {
        // An id is the lower-case type name, an underscore and the first eight characters of a
        // random UUID, for example raid_ followed by eight hex digits.
        String id = type.name().toLowerCase(Locale.ROOT) + "_" + UUID.randomUUID().toString().substring(0, 8);
        GalaxyEventState event = new GalaxyEventState(id, type, factionId, worldId, triggerGameTime, priority, payload);
        data.addEvent(event);
        return event;
    }

    /**
     * Returns false for an unknown id; it sets completed without clearing inProgress, which has no
     * effect on dueEvents because completed events are skipped either way.
     */
    public boolean completeEvent(String id) {
        GalaxyEventState event = data.getEvent(id);
        if (event == null) {
            return false;
        }
        event.setCompleted(true);
        data.setDirty();
        return true;
    }

    public boolean markEventInProgress(String id) {
        GalaxyEventState event = data.getEvent(id);
        if (event == null || event.completed()) return false;
        event.setInProgress(true);
        data.setDirty();
        return true;
    }

    public boolean deferEvent(String id, long nextAttemptGameTime) {
        GalaxyEventState event = data.getEvent(id);
        if (event == null || event.completed()) return false;
        event.setInProgress(false);
        // A retry is never scheduled before the event's own trigger time: with a trigger of 5000
        // and a request for 3000, the next attempt is 5000.
        event.setNextAttemptGameTime(Math.max(event.triggerGameTime(), nextAttemptGameTime));
        data.setDirty();
        return true;
    }

    /**
     * Entries follow the iteration order of data.events(), and the map is built fresh on each
     * call, so callers can change event state while they loop over it.
     */
    public Map<String, GalaxyEventState> dueEvents(long currentGameTime) {
        Map<String, GalaxyEventState> due = new LinkedHashMap<>();
        for (GalaxyEventState event : data.events()) {
            if (!event.completed() && !event.inProgress()
                    && event.nextAttemptGameTime() <= currentGameTime) {
                due.put(event.id(), event);
            }
        }
        return due;
    }
}
