/*
 * Accessors named with the sgmobs$ prefix for a linked gate position, identity, revision and
 * saved-draft flag.
 */
package com.welbelix.wayfarer;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public interface JourneyDhdAccess {
    BlockPos sgmobs$gate();
    UUID sgmobs$identity();
    long sgmobs$revision();
    boolean sgmobs$takeSavedDraft();
    void sgmobs$link(BlockPos gate, UUID identity, long revision);
    void sgmobs$revision(long revision);
}
