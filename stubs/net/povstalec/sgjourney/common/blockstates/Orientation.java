// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blockstates;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Orientation implements StringRepresentable {
    REGULAR("regular"),
    UPWARD("upward"),
    DOWNWARD("downward");

    private final String name;

    Orientation(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static Vec3 getForwardVector(Direction direction, Orientation orientation) {
        return switch (orientation) {
            case UPWARD -> new Vec3(0, 1, 0);
            case DOWNWARD -> new Vec3(0, -1, 0);
            case REGULAR -> new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        };
    }
}
