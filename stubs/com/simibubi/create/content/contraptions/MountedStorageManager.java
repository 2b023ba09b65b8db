// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The inventories a contraption carries, by local position. */
public class MountedStorageManager {
    private final Map<BlockPos, Container> storages = new LinkedHashMap<>();

    public void addBlock(Level level, BlockState state, BlockPos globalPos, BlockPos localPos, BlockEntity blockEntity) {
        if (blockEntity instanceof Container container) storages.put(localPos, container);
    }

    public Map<BlockPos, Container> getStorages() {
        return storages;
    }
}
