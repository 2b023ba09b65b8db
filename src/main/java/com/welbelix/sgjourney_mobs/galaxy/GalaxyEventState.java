/*
 * Holds one scheduled galaxy event: identity fields fixed at construction plus three mutable flags
 * that track scheduling. nextAttemptGameTime starts at the trigger time and can be pushed later,
 * completed marks the event done, and inProgress marks an attempt underway. save and load
 * round-trip the event through an NBT compound, filling defaults for keys an older tag may lack.
 * inProgress is never written, so every loaded event starts idle.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.nbt.CompoundTag;

public class GalaxyEventState {
    private final String id;
    private final GalaxyEventType type;
    private final String factionId;
    private final String worldId;
    private final long triggerGameTime;
    private final GalaxyEventPriority priority;
    private final String payload;
    private boolean completed;
    private long nextAttemptGameTime;
    private boolean inProgress;

    public GalaxyEventState(String id,
                            GalaxyEventType type,
                            String factionId,
                            String worldId,
                            long triggerGameTime,
                            GalaxyEventPriority priority) {
        this(id, type, factionId, worldId, triggerGameTime, priority, "");
    }

    public GalaxyEventState(String id,
                            GalaxyEventType type,
                            String factionId,
                            String worldId,
                            long triggerGameTime,
                            GalaxyEventPriority priority,
                            String payload) {
        this.id = id;
        this.type = type;
        this.factionId = factionId;
        this.worldId = worldId;
        this.triggerGameTime = triggerGameTime;
        this.priority = priority;
        // A null payload becomes empty so save can always write it as a string.
        this.payload = payload == null ? "" : payload;
        this.completed = false;
        // The first attempt is due exactly at the trigger time; callers defer retries through
        // setNextAttemptGameTime.
        this.nextAttemptGameTime = triggerGameTime;
        this.inProgress = false;
    }

    public String id() {
        return id;
    }

    public GalaxyEventType type() {
        return type;
    }

    public String factionId() {
        return factionId;
    }

    public String worldId() {
        return worldId;
    }

    public long triggerGameTime() {
        return triggerGameTime;
    }

    public GalaxyEventPriority priority() {
        return priority;
    }

    public String payload() {
        return payload;
    }

    public boolean completed() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        // Completing an event also ends any attempt in progress, so a finished event never stays
        // flagged as running; passing false leaves inProgress untouched.
        if (completed) {
            inProgress = false;
        }
    }

    public long nextAttemptGameTime() {
        return nextAttemptGameTime;
    }

    public void setNextAttemptGameTime(long nextAttemptGameTime) {
        this.nextAttemptGameTime = nextAttemptGameTime;
    }

    public boolean inProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * Writes every field except inProgress, which is kept only in memory.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Type", type.name());
        tag.putString("FactionId", factionId);
        tag.putString("WorldId", worldId);
        tag.putLong("TriggerGameTime", triggerGameTime);
        tag.putString("Priority", priority.name());
        tag.putString("Payload", payload);
        tag.putBoolean("Completed", completed);
        tag.putLong("NextAttemptGameTime", nextAttemptGameTime);
        return tag;
    }

    public static GalaxyEventState load(CompoundTag tag) {
        // A missing or unrecognised Priority falls back to NORMAL; for example, a tag holding
        // "URGENT" loads as NORMAL.
        GalaxyEventPriority loadedPriority = GalaxyEventPriority.NORMAL;
        if (tag.contains("Priority")) {
            try {
                loadedPriority = GalaxyEventPriority.valueOf(tag.getString("Priority"));
            } catch (IllegalArgumentException ignored) {
                loadedPriority = GalaxyEventPriority.NORMAL;
            }
        }
        String loadedPayload = "";
        if (tag.contains("Payload")) {
            loadedPayload = tag.getString("Payload");
        }
        GalaxyEventState state = new GalaxyEventState(
            tag.getString("Id"),
            GalaxyEventType.valueOf(tag.getString("Type")),
            tag.getString("FactionId"),
            tag.getString("WorldId"),
            tag.getLong("TriggerGameTime"),
            loadedPriority,
            loadedPayload);
        state.completed = tag.getBoolean("Completed");
        // A tag without NextAttemptGameTime schedules the next attempt at the trigger time, the
        // same as a freshly built event.
        state.nextAttemptGameTime = tag.contains("NextAttemptGameTime") ? tag.getLong("NextAttemptGameTime") : state.triggerGameTime;
        // Attempts are not persisted, so an event that was running when it was saved loads idle.
        state.inProgress = false;
        return state;
    }
}
