/*
 * Holds the server-wide state of a time loop in the overworld's saved data: a numeric phase,
 * counters and timers, a failure message, and four sets of player UUIDs. Callers fetch the single
 * instance with get, change its public fields directly, then call commit to persist. save and load
 * mirror each other key by key, writing each UUID set as a list of compounds holding one "id"
 * entry.
 */
package com.welbelix.sgjourney_mobs.timeloop;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent loop phase and participation. */
public final class LoopState extends SavedData {
    /**
     * Phase codes stored in the int field phase; the field is a plain int, so any value can be
     * assigned to it.
     */
    public static final int NEW = 0, PREPARING = 1, READY = 2, RESTORING = 3, COMPLETE = 4,
        FAILED = 5, INCOMING = 6, RESETTING = 7;
    /**
     * Field initializers apply only to a fresh instance. load reads getInt on an absent key as 0,
     * so arrivalY becomes 0 rather than 80.
     */
    public int phase = NEW, cursor, resets, arrivalY = 80;
    /**
     * Likewise an absent dayTime key loads as 0 rather than 6000.
     */
    public long dayTime = 6_000L, targetGate;
    public int incomingTicks, slot, wormholeReadyTicks, resetCursor;
    public boolean nextReady, golfChestInstalled;
    public boolean resetting;
    public String failure = "";
    public final Set<UUID> participants = new HashSet<>(), waiting=new HashSet<>(),
        golfers=new HashSet<>(), resetPlayers=new HashSet<>();
    /**
     * computeIfAbsent returns the cached instance, reads it from disk through load, or builds a
     * new default one, all under the same storage key.
     */
    public static LoopState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new Factory<>(LoopState::new, LoopState::load, null), "sgmobs_p4x639_loop");
    }
    /**
     * setDirty alone waits for the next world save; calling save on the storage here writes the
     * data immediately.
     */
    public void commit(MinecraftServer server) {
        setDirty(); server.overworld().getDataStorage().save();
    }
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("resetting", resetting); tag.putInt("resetCursor", resetCursor);
        ListTag resetList=new ListTag(); for(UUID id:resetPlayers){CompoundTag x=new CompoundTag();x.putUUID("id",id);resetList.add(x);}
        tag.put("resetPlayers", resetList); tag.putInt("wormholeReadyTicks", wormholeReadyTicks);
        tag.putBoolean("golfChestInstalled", golfChestInstalled);
        ListTag golfList=new ListTag(); for(UUID id:golfers){CompoundTag x=new CompoundTag();x.putUUID("id",id);golfList.add(x);}
        tag.put("golfers", golfList); tag.putInt("slot", slot);
        tag.putBoolean("nextReady", nextReady);
        tag.putInt("incomingTicks", incomingTicks); tag.putLong("targetGate", targetGate);
        tag.putInt("phase", phase); tag.putInt("cursor", cursor); tag.putInt("resets", resets);
        tag.putInt("arrivalY", arrivalY); tag.putLong("dayTime", dayTime);
        tag.putString("failure", failure);
        ListTag p = new ListTag();
        for (UUID id : participants) { CompoundTag t = new CompoundTag(); t.putUUID("id", id); p.add(t);}
        tag.put("participants", p);
        ListTag w = new ListTag();
        for (UUID id : waiting) { CompoundTag t = new CompoundTag(); t.putUUID("id", id); w.add(t);}
        tag.put("waiting", w);
        return tag;
    }
    /**
     * Missing keys fall back to vanilla defaults: 0, false or an empty string. getList returns an
     * empty list when a key is absent or holds another tag type, so the UUID sets simply stay
     * empty.
     */
    private static LoopState load(CompoundTag t, HolderLookup.Provider registries) {
        LoopState s = new LoopState();
        s.resetting = t.getBoolean("resetting"); s.resetCursor=t.getInt("resetCursor");
        for(Tag x:t.getList("resetPlayers",Tag.TAG_COMPOUND))s.resetPlayers.add(((CompoundTag)x).getUUID("id"));
        s.wormholeReadyTicks=t.getInt("wormholeReadyTicks");
        s.golfChestInstalled=t.getBoolean("golfChestInstalled");
        for(Tag x:t.getList("golfers",Tag.TAG_COMPOUND))s.golfers.add(((CompoundTag)x).getUUID("id"));
        s.slot=t.getInt("slot"); s.nextReady=t.getBoolean("nextReady");
        s.incomingTicks=t.getInt("incomingTicks"); s.targetGate=t.getLong("targetGate");
        s.phase = t.getInt("phase"); s.cursor = t.getInt("cursor"); s.resets = t.getInt("resets");
        s.arrivalY = t.getInt("arrivalY"); s.dayTime = t.getLong("dayTime");
        s.failure = t.getString("failure");
        for (Tag x : t.getList("participants", Tag.TAG_COMPOUND))
            s.participants.add(((CompoundTag) x).getUUID("id"));
        for (Tag x : t.getList("waiting", Tag.TAG_COMPOUND))
            s.waiting.add(((CompoundTag) x).getUUID("id"));
        return s;
    }
}
