// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

/**
 * Leash flags are ignored; Minecraft uses them for packets and lead drops.
 */
public interface Leashable {
    @Nullable
    LeashData getLeashData();

    void setLeashData(@Nullable LeashData data);

    default boolean isLeashed() { return getLeashData() != null && getLeashData().leashHolder != null; }

    @Nullable
    default Entity getLeashHolder() { return getLeashData() == null ? null : getLeashData().leashHolder; }

    default void setLeashedTo(Entity holder, boolean broadcast) { setLeashData(new LeashData(holder)); }

    default void dropLeash(boolean broadcast, boolean dropItem) { setLeashData(null); }

    final class LeashData {
        @Nullable public Entity leashHolder;

        public LeashData(@Nullable Entity holder) { this.leashHolder = holder; }
    }
}
