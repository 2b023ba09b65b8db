package com.simibubi.create.content.trains.entity;

import java.util.function.Predicate;

/**
 * Test stand-in for the Create mod's wheel point (Create is absent here): it runs onto its edge,
 * a portal edge given by its node pair, unless the portal listener stops it there.
 */
public class TravellingPoint {
    public Object portalEdge;

    public double travel(Object graph, double distance, Object selector, Object signals, Object turns, Predicate<Object> portals) {
        return portalEdge != null && portals.test(portalEdge) ? 0.0D : distance;
    }
}
