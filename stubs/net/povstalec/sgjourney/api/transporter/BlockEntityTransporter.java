// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.api.transporter;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityTransporter<T extends BlockEntity>
        extends Transporter, net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter<T> {
}
