/*
 * Computes stargate opening and upkeep power, scaled by supergate size. Each endpoint maps to a
 * diameter, which is 0 for anything that is not a functional supergate. The largest diameter among
 * the endpoints goes to `SupergatePowerMath.scale`. When every endpoint gives 0, opening falls
 * back to the connection type's own establishing cost.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.SupergatePowerMath;

import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;

/** Supergate draw uses the diameter of the gate pair rather than connection fixed costs. */
public final class SupergatePower {
    private SupergatePower() { }

    /**
     * Only a `JourneyGate` flagged as a supergate endpoint gets a size. Its inner radius is turned
     * into a rounded diameter clamped to 17..100, so a computed 10 becomes 17 and a computed 150
     * becomes 100. Any other gate gives 0.
     */
    private static int diameter(Stargate gate) {
        return gate instanceof JourneyGate own && own.supergateEndpoint()
                ? Math.clamp(Math.round(2.0 * own.getInnerRadius() / 0.7254918831393802), 17, 100)
                : 0;
    }

    /**
     * For block entities, only a functional `OriSupergateBlockEntity` reports its stored diameter;
     * anything else counts as 0.
     */
    private static int diameter(GateBlockEntity gate) {
        return gate instanceof OriSupergateBlockEntity ori && ori.functional() ? ori.diameter() : 0;
    }

    private static long opening(StargateConnection.Type type, int diameter) {
        // A diameter of 0 means neither endpoint is a supergate, so the type's native cost
        // applies. Otherwise a fixed base per connection type is scaled by the diameter.
        if (diameter == 0) return type.getEstablishingPowerCost();
        long base = switch (type) {
            case SYSTEM_WIDE -> 100_000_000L;
            case INTERSTELLAR -> 500_000_000L;
            case INTERGALACTIC -> 1_000_000_000L;
        };
        return SupergatePowerMath.scale(base, diameter);
    }

    /** The larger endpoint determines both opening cost and communication upkeep. */
    public static long opening(StargateConnection.Type type, Stargate source, Stargate target) {
        // Both endpoints are sized, and the larger one decides the cost.
        return opening(type, Math.max(diameter(source), diameter(target)));
    }

    public static long opening(StargateConnection.Type type, GateBlockEntity source, GateBlockEntity target) {
        return opening(type, Math.max(diameter(source), diameter(target)));
    }

    /**
     * Takes the maximum over the source and every target. With no targets, the source alone
     * decides.
     */
    public static long upkeep(long nativeDraw, Stargate source, Iterable<Stargate> targets) {
        int diameter = diameter(source);
        for (Stargate target : targets) diameter = Math.max(diameter, diameter(target));
        return SupergatePowerMath.scale(nativeDraw, diameter);
    }

    public static long upkeep(long nativeDraw, GateBlockEntity source, GateBlockEntity target) {
        return SupergatePowerMath.scale(nativeDraw, Math.max(diameter(source), diameter(target)));
    }
}
