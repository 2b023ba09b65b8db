// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

/** A bogey: its two wheel points, the leading one ahead. */
public class CarriageBogey {
    private final TravellingPoint leading, trailing;

    public CarriageBogey(TravellingPoint leading, TravellingPoint trailing) {
        this.leading = leading;
        this.trailing = trailing;
    }

    public TravellingPoint leading() {
        return leading;
    }

    public TravellingPoint trailing() {
        return trailing;
    }
}
