/*
 * Keeps the galaxy's persistent state: factions, worlds, bosses, system lords and scheduled
 * events, each keyed by id in insertion order, plus the game time of the next director evaluation.
 * get always stores the data in the overworld's storage, so every dimension shares one instance.
 * New instances and loaded ones are seeded with defaults through GalaxyRegistry. The add…IfMissing
 * methods never overwrite, while addEvent replaces by id. Mutators here mark the data dirty when
 * they change it, but SystemLordState and GalaxyEventState setters do not, so callers who change
 * those objects must call setDirty for the change to be saved.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class GalaxySaveData extends SavedData {
    private static final String DATA_NAME = "sgjourney_mobs_galaxy";

    /**
     * LinkedHashMap keeps insertion order, so the saved lists and the returned collections follow
     * the order in which entries were added.
     */
    private final Map<String, FactionState> factions = new LinkedHashMap<>();
    private final Map<String, WorldState> worlds = new LinkedHashMap<>();
    private final Map<String, BossState> bosses = new LinkedHashMap<>();
    private final Map<String, SystemLordState> systemLords = new LinkedHashMap<>();
    private final Map<String, GalaxyEventState> events = new LinkedHashMap<>();
    /**
     * Game time stored for the next director evaluation; it is 0 on a fresh instance and the
     * setter never lets it go negative.
     */
    private long nextDirectorEvaluation = 0L;

    public static GalaxySaveData get(ServerLevel level) {
        // Resolves to the overworld whatever level is passed, so all dimensions read and write the
        // same record.
        ServerLevel overworld = level.getServer().overworld();
        // computeIfAbsent loads the saved record if one exists and otherwise builds a new, seeded
        // instance; the null third argument means no data-fixer type is applied.
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(GalaxySaveData::new, GalaxySaveData::load, null),
            DATA_NAME
        );
    }

    public GalaxySaveData() {
        seedDefaults();
    }

    private void seedDefaults() {
        GalaxyRegistry.seedDefaults(this);
    }

    /**
     * Wipes all state, reseeds the defaults and schedules the next evaluation one interval after
     * currentGameTime.
     */
    public void resetProgress(long currentGameTime) {
        factions.clear();
        worlds.clear();
        bosses.clear();
        systemLords.clear();
        events.clear();
        seedDefaults();
        nextDirectorEvaluation = currentGameTime + GalaxyClock.DIRECTOR_EVALUATION_INTERVAL;
        setDirty();
    }

    public void addFactionIfMissing(String id, GalaxyFactionType type) {
        // An existing entry is kept unchanged even if the type differs, and only a real insert
        // marks the data dirty.
        if (!factions.containsKey(id)) {
            factions.put(id, new FactionState(id, type));
            setDirty();
        }
    }

    public void addWorldIfMissing(String id, String ownerFaction) {
        // Defaults the owning system lord to an empty string.
        addWorldIfMissing(id, ownerFaction, "");
    }

    public void addWorldIfMissing(String id, String ownerFaction, String ownerSystemLord) {
        if (!worlds.containsKey(id)) {
            worlds.put(id, new WorldState(id, ownerFaction, ownerSystemLord));
            setDirty();
        }
    }

    public void addBossIfMissing(String id, String factionId, String worldId) {
        if (!bosses.containsKey(id)) {
            bosses.put(id, new BossState(id, factionId, worldId));
            setDirty();
        }
    }

    public void addSystemLordIfMissing(String id, String factionId, String homeWorldId) {
        if (!systemLords.containsKey(id)) {
            systemLords.put(id, new SystemLordState(id, factionId, homeWorldId));
            setDirty();
        }
    }

    public void addEvent(GalaxyEventState event) {
        // A duplicate id replaces the earlier event but keeps that event's original position in
        // iteration order.
        events.put(event.id(), event);
        setDirty();
    }

    public FactionState getFaction(String id) {
        return factions.get(id);
    }

    public WorldState getWorld(String id) {
        return worlds.get(id);
    }

    public BossState getBoss(String id) {
        return bosses.get(id);
    }

    public SystemLordState getSystemLord(String id) {
        return systemLords.get(id);
    }

    public GalaxyEventState getEvent(String id) {
        return events.get(id);
    }

    /**
     * Returns a live view of the map's values: entries added later appear in it, and removing
     * through it removes from the map.
     */
    public Collection<FactionState> factions() {
        return factions.values();
    }

    public Collection<WorldState> worlds() {
        return worlds.values();
    }

    public Collection<BossState> bosses() {
        return bosses.values();
    }

    public Collection<SystemLordState> systemLords() {
        return systemLords.values();
    }

    public Collection<GalaxyEventState> events() {
        return events.values();
    }

    public long nextDirectorEvaluation() {
        return nextDirectorEvaluation;
    }

    public void setNextDirectorEvaluation(long nextDirectorEvaluation) {
        // Negative times are clamped, e.g. -5 stores 0.
        this.nextDirectorEvaluation = Math.max(0L, nextDirectorEvaluation);
        setDirty();
    }

    public static GalaxySaveData load(CompoundTag tag, HolderLookup.Provider provider) {
        // The constructor seeds defaults, so the maps are cleared first to let the saved entries
        // come back in their saved order.
        GalaxySaveData data = new GalaxySaveData();
        data.factions.clear();
        data.worlds.clear();
        data.bosses.clear();
        data.systemLords.clear();
        data.events.clear();

        ListTag factionList = tag.getList("Factions", Tag.TAG_COMPOUND);
        // If the list repeats an id, the later entry overwrites the earlier one.
        for (Tag raw : factionList) {
            FactionState state = FactionState.load((CompoundTag) raw);
            data.factions.put(state.id(), state);
        }

        ListTag worldList = tag.getList("Worlds", Tag.TAG_COMPOUND);
        for (Tag raw : worldList) {
            WorldState state = WorldState.load((CompoundTag) raw);
            data.worlds.put(state.id(), state);
        }

        ListTag bossList = tag.getList("Bosses", Tag.TAG_COMPOUND);
        for (Tag raw : bossList) {
            BossState state = BossState.load((CompoundTag) raw);
            data.bosses.put(state.id(), state);
        }

        ListTag systemLordList = tag.getList("SystemLords", Tag.TAG_COMPOUND);
        for (Tag raw : systemLordList) {
            SystemLordState state = SystemLordState.load((CompoundTag) raw);
            data.systemLords.put(state.id(), state);
        }

        ListTag eventList = tag.getList("Events", Tag.TAG_COMPOUND);
        for (Tag raw : eventList) {
            GalaxyEventState state = GalaxyEventState.load((CompoundTag) raw);
            data.events.put(state.id(), state);
        }

        // Reads as 0 when the key is absent.
        data.nextDirectorEvaluation = tag.getLong("NextDirectorEvaluation");
        // Re-add any defaults missing from older saves
        data.seedDefaults();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag factionList = new ListTag();
        for (FactionState state : factions.values()) {
            factionList.add(state.save());
        }
        tag.put("Factions", factionList);

        ListTag worldList = new ListTag();
        for (WorldState state : worlds.values()) {
            worldList.add(state.save());
        }
        tag.put("Worlds", worldList);

        ListTag bossList = new ListTag();
        for (BossState state : bosses.values()) {
            bossList.add(state.save());
        }
        tag.put("Bosses", bossList);

        ListTag systemLordList = new ListTag();
        for (SystemLordState state : systemLords.values()) {
            systemLordList.add(state.save());
        }
        tag.put("SystemLords", systemLordList);

        ListTag eventList = new ListTag();
        for (GalaxyEventState state : events.values()) {
            eventList.add(state.save());
        }
        tag.put("Events", eventList);

        tag.putLong("NextDirectorEvaluation", nextDirectorEvaluation);
        return tag;
    }
}
