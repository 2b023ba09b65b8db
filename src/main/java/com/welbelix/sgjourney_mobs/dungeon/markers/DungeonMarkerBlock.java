/*
 * Invisible-to-gameplay marker block that remembers which category and numbered slot it stands
 * for, and exposes the resulting marker code such as M03.
 */
package com.welbelix.sgjourney_mobs.dungeon.markers;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DungeonMarkerBlock extends Block {
    private final DungeonMarkerCategory category;
    private final int markerIndex;

    public DungeonMarkerBlock(DungeonMarkerCategory category, int markerIndex) {
        // Hardness and resistance of 0.5 make it quick to break, and noLootTable means breaking it
        // drops nothing.
        super(BlockBehaviour.Properties.of().strength(0.50F, 0.50F).noLootTable());
        this.category = category;
        this.markerIndex = markerIndex;
    }

    public DungeonMarkerCategory markerCategory() {
        return category;
    }

    public int markerIndex() {
        return markerIndex;
    }

    public String markerCode() {
        return category.markerCode(markerIndex);
    }
}
