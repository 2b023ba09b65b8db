// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.contraptions.actors.trainControls;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.core.BlockPos;

/** The client's driving state: the carriage driven, its controls and the keys held. */
public final class ControlsHandler {
    public static final Collection<Integer> currentlyPressed = new ArrayList<>();
    public static AbstractContraptionEntity entityRef;
    public static BlockPos controlsPos;

    private ControlsHandler() {
    }

    public static void startControlling(AbstractContraptionEntity entity, BlockPos controlsLocalPos) {
        entityRef = entity;
        controlsPos = controlsLocalPos;
        currentlyPressed.clear();
    }
}
