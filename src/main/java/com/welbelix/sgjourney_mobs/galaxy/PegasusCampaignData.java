/*
 * Stores one persistent flag recording whether Lantea has been visited. get attaches the data to
 * the storage of the level passed in, so callers must pass the same level to share one flag.
 * markLanteaVisited sets the flag once and marks the data dirty only on that first change.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PegasusCampaignData extends SavedData {
    private static final String DATA_NAME = "sgjourney_mobs_pegasus_campaign";

    private boolean lanteaVisited;

    public static PegasusCampaignData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(PegasusCampaignData::new, PegasusCampaignData::load),
            DATA_NAME
        );
    }

    public boolean lanteaVisited() {
        return lanteaVisited;
    }

    public void markLanteaVisited() {
        // Repeat calls return early, so the flag is one-way and the data is not marked dirty
        // again.
        if (lanteaVisited) {
            return;
        }

        lanteaVisited = true;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("LanteaVisited", lanteaVisited);
        return tag;
    }

    private static PegasusCampaignData load(CompoundTag tag, HolderLookup.Provider registries) {
        PegasusCampaignData data = new PegasusCampaignData();
        // A tag without the key reads as false.
        data.lanteaVisited = tag.getBoolean("LanteaVisited");
        return data;
    }
}
