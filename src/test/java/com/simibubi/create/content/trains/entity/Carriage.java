package com.simibubi.create.content.trains.entity;

import java.util.function.Predicate;

import net.minecraft.world.level.Level;

/**
 * Test stand-in for the Create mod's train carriage (Create is absent here): one bogey whose
 * leading wheel point travels, asking Create's own portal listener, which lets every portal pass.
 */
public class Carriage {
    public final Bogeys bogeys = new Bogeys();

    public double travel(Level level, Object graph, double distance, Object forward, Object backward, int type) {
        Predicate<Object> createListener = pair -> false;
        return bogeys.getFirst().leading().travel(graph, distance, null, null, null, createListener);
    }

    public static class Bogeys {
        private final Bogey bogey = new Bogey();

        public Bogey getFirst() {
            return bogey;
        }

        public Bogey getSecond() {
            return null;
        }
    }

    public static class Bogey {
        private final TravellingPoint leading = new TravellingPoint();

        public TravellingPoint leading() {
            return leading;
        }

        public TravellingPoint trailing() {
            return null;
        }
    }
}
