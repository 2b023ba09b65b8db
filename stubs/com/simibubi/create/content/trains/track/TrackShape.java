// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.track;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/** The straight shapes along X and Z, and the portal shapes whose named side leads into a portal. */
public enum TrackShape implements StringRepresentable {
    XO(Direction.Axis.X, null), ZO(Direction.Axis.Z, null),
    PN(Direction.Axis.Z, Direction.NORTH), PS(Direction.Axis.Z, Direction.SOUTH),
    PW(Direction.Axis.X, Direction.WEST), PE(Direction.Axis.X, Direction.EAST);

    private final Direction.Axis axis;
    private final Direction portal;

    TrackShape(Direction.Axis axis, Direction portal) {
        this.axis = axis;
        this.portal = portal;
    }

    public static TrackShape asPortal(Direction into) {
        for (TrackShape shape : values()) if (shape.portal == into) return shape;
        return null;
    }

    public boolean isPortal() {
        return portal != null;
    }

    public Direction.Axis getAxis() {
        return axis;
    }

    /** The side that leads into the portal; null for a straight shape. */
    public Direction getPortalSide() {
        return portal;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
