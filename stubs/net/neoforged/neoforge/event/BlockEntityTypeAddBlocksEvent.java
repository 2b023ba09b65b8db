// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.event;

import java.util.Collections;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    public BlockEntityTypeAddBlocksEvent() {
    }

    public void modify(BlockEntityType<?> blockEntityType, Block... blocks) {
        Collections.addAll(blockEntityType.validBlocks, blocks);
    }
}
