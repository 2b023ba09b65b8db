/*
 * Holds a long-term weight in the range 0 to 1 for each player tactic, blended across encounters.
 * The first merged encounter sets each weight straight to its share of samples; each later one
 * keeps 70% of the old weight and adds 30% of the new share. The dominant tactic is the
 * highest-weighted one other than NONE, and confidence is that weight. Weights and counters
 * round-trip through NBT keyed by enum constant names.
 */
package com.welbelix.sgjourney_mobs.boss.memory;

import com.welbelix.sgjourney_mobs.boss.BossPlayerTactic;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class BossMemoryProfile
{
    private static final String ENCOUNTERS_KEY = "Encounters";
    private static final String TOTAL_SAMPLES_KEY = "TotalSamples";
    private static final String TACTICS_KEY = "Tactics";

    private static final float OLD_MEMORY_WEIGHT = 0.70F;
    private static final float NEW_MEMORY_WEIGHT = 0.30F;

    private final EnumMap<BossPlayerTactic, Float> tacticWeights = new EnumMap<>(BossPlayerTactic.class);
    private int encounters;
    private int totalSamples;

    /**
     * All weights start at 0, so dominantTactic returns NONE until an encounter is merged.
     */
    public BossMemoryProfile()
    {
        for (BossPlayerTactic tactic : BossPlayerTactic.values())
        {
            tacticWeights.put(tactic, 0.0F);
        }
    }

    public void mergeEncounter(Map<BossPlayerTactic, Integer> samples, int encounterSamples)
    {
        if (encounterSamples <= 0)
        {
            return;
        }

        for (BossPlayerTactic tactic : BossPlayerTactic.values())
        {
            // Share of this encounter's samples: 6 of 10 gives 0.6. With an earlier weight of 0.5
            // the blend is 0.5 × 0.7 + 0.6 × 0.3 = 0.53.
            float encounterRatio = samples.getOrDefault(tactic, 0) / (float) encounterSamples;
            float previous = tacticWeights.getOrDefault(tactic, 0.0F);
            // The first encounter uses its shares alone so they are not pulled toward the starting
            // zeros.
            float merged = encounters == 0
                    ? encounterRatio
                    : previous * OLD_MEMORY_WEIGHT + encounterRatio * NEW_MEMORY_WEIGHT;
            tacticWeights.put(tactic, clamp01(merged));
        }

        encounters++;
        totalSamples += encounterSamples;
    }

    public BossPlayerTactic dominantTactic()
    {
        // Starting at 0 with a strict comparison returns NONE when every weight is 0; on a tie the
        // tactic met first in enum order wins.
        BossPlayerTactic best = BossPlayerTactic.NONE;
        float bestWeight = 0.0F;

        for (Map.Entry<BossPlayerTactic, Float> entry : tacticWeights.entrySet())
        {
            if (entry.getKey() == BossPlayerTactic.NONE)
            {
                continue;
            }

            if (entry.getValue() > bestWeight)
            {
                best = entry.getKey();
                bestWeight = entry.getValue();
            }
        }

        return best;
    }

    public float confidence()
    {
        return weight(dominantTactic());
    }

    public float weight(BossPlayerTactic tactic)
    {
        return tacticWeights.getOrDefault(tactic, 0.0F);
    }

    public int encounters()
    {
        return encounters;
    }

    public int totalSamples()
    {
        return totalSamples;
    }

    public void save(CompoundTag tag)
    {
        tag.putInt(ENCOUNTERS_KEY, encounters);
        tag.putInt(TOTAL_SAMPLES_KEY, totalSamples);

        CompoundTag tacticsTag = new CompoundTag();
        for (Map.Entry<BossPlayerTactic, Float> entry : tacticWeights.entrySet())
        {
            tacticsTag.putFloat(entry.getKey().name(), entry.getValue());
        }
        tag.put(TACTICS_KEY, tacticsTag);
    }

    public void load(CompoundTag tag)
    {
        // Missing keys read as 0 and negative stored counts are raised to 0.
        encounters = Math.max(0, tag.getInt(ENCOUNTERS_KEY));
        totalSamples = Math.max(0, tag.getInt(TOTAL_SAMPLES_KEY));

        CompoundTag tacticsTag = tag.getCompound(TACTICS_KEY);
        for (BossPlayerTactic tactic : BossPlayerTactic.values())
        {
            // Tactics not in the tag are reset to 0 rather than keeping their current weight, and
            // stored values are clamped into 0 to 1.
            if (tacticsTag.contains(tactic.name()))
            {
                tacticWeights.put(tactic, clamp01(tacticsTag.getFloat(tactic.name())));
            }
            else
            {
                tacticWeights.put(tactic, 0.0F);
            }
        }
    }

    private static float clamp01(float value)
    {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
