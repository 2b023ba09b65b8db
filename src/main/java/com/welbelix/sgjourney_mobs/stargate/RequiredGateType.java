/*
 * Filters gates by kind in two ways: matches tests SGJourney block entities by their class, and
 * matchesCustom tests a GateBlockEntity through its own kind flags. ANY accepts any non-null gate,
 * and a null gate fails every constant in both checks.
 */
package com.welbelix.sgjourney_mobs.stargate;

import com.welbelix.wayfarer.GateBlockEntity;

import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.MilkyWayStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.PegasusStargateEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.UniverseStargateEntity;

public enum RequiredGateType {
    ANY {
        @Override
        public boolean matches(AbstractStargateEntity<?> gate) {
            return gate != null;
        }
    },
    MILKY_WAY {
        @Override
        public boolean matches(AbstractStargateEntity<?> gate) {
            return gate instanceof MilkyWayStargateEntity;
        }
    },
    PEGASUS {
        @Override
        public boolean matches(AbstractStargateEntity<?> gate) {
            return gate instanceof PegasusStargateEntity;
        }
    },
    UNIVERSE {
        @Override
        public boolean matches(AbstractStargateEntity<?> gate) {
            return gate instanceof UniverseStargateEntity;
        }
    };

    public abstract boolean matches(AbstractStargateEntity<?> gate);

    public boolean matchesCustom(GateBlockEntity gate) {
        if (gate == null)
            return false;

        // The switch expression has no default, so adding a constant requires a case here as well
        // as its own matches body.
        return switch (this) {
            case ANY -> true;
            case MILKY_WAY -> gate.milkyWay();
            case PEGASUS -> gate.pegasus();
            case UNIVERSE -> gate.universe();
        };
    }
}
