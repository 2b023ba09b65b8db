// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities;

import net.minecraft.world.entity.player.Player;

public interface ProtectedBlockEntity {
    void setProtected(boolean value);

    boolean isProtected();

    boolean hasPermissions(Player player, boolean inform);
}
