/*
 * Gathers, for one encounter, how often each player tactic was dominant in combat snapshots, then
 * folds those counts into a long-lived profile when the encounter ends. observe adds samples,
 * completeEncounter merges them at most once and empties the counts, and learned* reads the
 * profile's results. Only the profile is written to and read from NBT, under a single key;
 * in-progress counts are never saved.
 */
package com.welbelix.sgjourney_mobs.boss.memory;

import com.welbelix.sgjourney_mobs.boss.BossCombatSnapshot;
import com.welbelix.sgjourney_mobs.boss.BossPlayerTactic;

import java.util.EnumMap;

import net.minecraft.nbt.CompoundTag;

public final class BossMemoryManager
{
    private static final String PROFILE_KEY = "SGMobsBossMemory";

    private final BossMemoryProfile profile = new BossMemoryProfile();
    private final EnumMap<BossPlayerTactic, Integer> encounterSamples = new EnumMap<>(BossPlayerTactic.class);

    private int encounterSampleCount;
    private boolean encounterCommitted;

    public BossMemoryManager()
    {
        resetEncounter();
    }

    public void observe(BossCombatSnapshot snapshot)
    {
        // Snapshots with no target or a NONE tactic add nothing, not even to the sample total.
        if (!snapshot.hasTarget() || snapshot.dominantTactic() == BossPlayerTactic.NONE)
        {
            return;
        }

        BossPlayerTactic tactic = snapshot.dominantTactic();
        encounterSamples.merge(tactic, 1, Integer::sum);
        encounterSampleCount++;
        // Any new sample reopens the encounter so a later completeEncounter merges again.
        encounterCommitted = false;
    }

    public void completeEncounter()
    {
        // A second call with no new samples does nothing, so an encounter is merged once; an empty
        // encounter never touches the profile.
        if (encounterCommitted || encounterSampleCount <= 0)
        {
            return;
        }

        profile.mergeEncounter(encounterSamples, encounterSampleCount);
        encounterCommitted = true;
        resetEncounter();
    }

    /**
     * Every tactic is put back with 0 so the map always holds all keys.
     */
    public void resetEncounter()
    {
        encounterSamples.clear();

        for (BossPlayerTactic tactic : BossPlayerTactic.values())
        {
            encounterSamples.put(tactic, 0);
        }

        encounterSampleCount = 0;
    }

    public BossMemoryProfile profile()
    {
        return profile;
    }

    public BossPlayerTactic learnedTactic()
    {
        return profile.dominantTactic();
    }

    public float learnedConfidence()
    {
        return profile.confidence();
    }

    public float learnedWeight(BossPlayerTactic tactic)
    {
        return profile.weight(tactic);
    }

    public void save(CompoundTag parentTag)
    {
        CompoundTag memoryTag = new CompoundTag();
        profile.save(memoryTag);
        parentTag.put(PROFILE_KEY, memoryTag);
    }

    /**
     * Without the key the profile stays as it is; with it, counts collected so far are discarded.
     */
    public void load(CompoundTag parentTag)
    {
        if (!parentTag.contains(PROFILE_KEY))
        {
            return;
        }

        profile.load(parentTag.getCompound(PROFILE_KEY));
        resetEncounter();
        encounterCommitted = false;
    }
}
