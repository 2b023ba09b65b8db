/*
 * Server-wide saved data in the overworld that records aircraft transfers while they run. begin
 * serializes the source and destination dimensions, the rope tags and the full occupant entities
 * under the transfer's UUID, then forces the data storage to save. finish moves that record into a
 * CompletedBackups sub-tag that keeps the newest three by creation time, then removes the pending
 * entry. get must be called first, because it sets the server that begin uses to save.
 */
package com.welbelix.wayfarer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable record of aircraft transfers still in progress, plus a few backups of completed ones. */
final class AeroTransferJournal extends SavedData {
    private static final String COMPLETED_BACKUPS = "CompletedBackups";
    private static final int PRESERVED_COMPLETIONS = 3;

    private final CompoundTag pending;
    private MinecraftServer server;

    private AeroTransferJournal(CompoundTag pending) {
        this.pending = pending;
    }

    static AeroTransferJournal get(MinecraftServer server) {
        // Data loaded from disk is copied, so the journal owns its own tag. A fresh journal starts
        // with an empty tag.
        AeroTransferJournal journal = server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(() -> new AeroTransferJournal(new CompoundTag()), (tag, lookup) -> new AeroTransferJournal(tag.copy()), null),
                "sgmobs_aircraft_transfers");
        // The server is reassigned on every get, because a cached journal returned by
        // computeIfAbsent would otherwise keep whatever server it had before.
        journal.server = server;
        return journal;
    }

    void begin(UUID transfer,
               ServerLevel source,
               ServerLevel destination,
               List<CompoundTag> ropes,
               List<Entity> occupants) {
        CompoundTag chain = new CompoundTag();
        chain.putLong("CreatedAt", System.currentTimeMillis());
        chain.putString("Source", source.dimension().location().toString());
        chain.putString("Destination", destination.dimension().location().toString());

        ListTag serializedRopes = new ListTag();
        for (CompoundTag rope : ropes) serializedRopes.add(rope.copy());
        chain.put("Aircraft", serializedRopes);

        ListTag serializedOccupants = new ListTag();
        for (Entity occupant : occupants) {
            CompoundTag data = new CompoundTag();
            // The entity type id is stored beside saveWithoutId's data because that method leaves
            // the id out, and the occupant could not be recreated without it.
            data.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(occupant.getType()).toString());
            occupant.saveWithoutId(data);
            serializedOccupants.add(data);
        }
        chain.put("Occupants", serializedOccupants);

        pending.put(transfer.toString(), chain);
        setDirty();
        // The storage is saved to disk immediately, not at the next autosave, so a crash
        // mid-transfer still leaves the record on disk.
        server.overworld().getDataStorage().save();
    }

    void finish(UUID transfer) {
        // getCompound returns an empty tag for an unknown UUID, so no backup is made in that case.
        // The pending key is still removed and the data is marked dirty.
        CompoundTag completed = pending.getCompound(transfer.toString());
        if (!completed.isEmpty()) {
            CompoundTag backups = pending.getCompound(COMPLETED_BACKUPS);
            backups.put(transfer.toString(), completed.copy());
            List<String> oldestFirst = new ArrayList<>(backups.getAllKeys());
            // Backups are sorted by CreatedAt, oldest first, and the oldest are removed until
            // three remain. With four backups created at 10, 20, 30 and 40, the one created at 10
            // is dropped.
            oldestFirst.sort(Comparator.comparingLong((String key) -> backups.getCompound(key).getLong("CreatedAt")));
            while (oldestFirst.size() > PRESERVED_COMPLETIONS) backups.remove(oldestFirst.removeFirst());
            pending.put(COMPLETED_BACKUPS, backups);
        }
        pending.remove(transfer.toString());
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // The backups sub-tag is saved along with the pending entries because it lives inside the
        // same tag.
        return pending.copy();
    }
}
