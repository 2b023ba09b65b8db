/*
 * Positions groups of members around a gate crossing, using GateTransitMath for the surface and
 * fit checks. arrival mirrors a group through the crossing and lifts it as one body. gather shifts
 * each non-leader vehicle tree inside the base radius according to phase while keeping leashes
 * within reach. hold lifts a group in place. An empty map or list always means the group could not
 * be placed.
 */
package com.welbelix.wayfarer.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TransitGroupMath {
    public record Member(UUID id, GateTransitMath.Point feet, double halfWidth, double height) {}
    private TransitGroupMath() {}

    public static Map<UUID, GateTransitMath.Point> arrival(List<Member> members, UUID leader,
            GateTransitMath.Crossing crossing, double sourceAge, double destinationAge) {
        return arrival(members, leader, crossing, sourceAge, destinationAge, GateTransitMath.RADIUS, GateTransitMath.RADIUS);
    }

    public static Map<UUID, GateTransitMath.Point> arrival(List<Member> members, UUID leader,
            GateTransitMath.Crossing crossing, double sourceAge, double destinationAge,
            double sourceRadius, double destinationRadius) {
        // A missing leader, including the case of an empty member list, yields an empty map.
        Member lead = members.stream().filter(member -> member.id.equals(leader)).findFirst().orElse(null);
        if (lead == null) return Map.of();
        // delta is the leader's in-plane offset from the crossing. Subtracting it from each member
        // tests where that member would stand with the leader on the crossing point.
        GateTransitMath.Point delta = new GateTransitMath.Point(lead.feet.x() - crossing.feet().x(),
                lead.feet.y() - crossing.feet().y(), 0.0);
        double raise = GateTransitMath.arrival(lead.feet, lead.halfWidth, lead.height, sourceAge,
                destinationAge, sourceRadius, destinationRadius).z() + lead.feet.z();
        for (Member member : members) {
            GateTransitMath.Point sourceFeet = new GateTransitMath.Point(member.feet.x() - delta.x(),
                    member.feet.y() - delta.y(), 0.0);
            if (!GateTransitMath.fits(sourceFeet, member.halfWidth, member.height, sourceRadius)
                    || !GateTransitMath.fits(new GateTransitMath.Point(-member.feet.x(), member.feet.y(), 0.0),
                    member.halfWidth, member.height, destinationRadius)) return Map.of();
            // Any member more than 24 units from the leader on any axis aborts the whole group.
            if (Math.abs(member.feet.x() - lead.feet.x()) > 24.0
                    || Math.abs(member.feet.y() - lead.feet.y()) > 24.0
                    || Math.abs(member.feet.z() - lead.feet.z()) > 24.0) return Map.of();
            GateTransitMath.Point mirrored = new GateTransitMath.Point(-member.feet.x(), member.feet.y(), 0.0);
            // The group shares one raise, taken as the largest need, so the most demanding member
            // lands at surface plus halfWidth plus 0.1. For example, feet z 2, surface -0.12 and
            // halfWidth 0.3 give ownRaise 2.28 and a final z of 0.28.
            double ownRaise = GateTransitMath.surface(mirrored, member.height, destinationAge,
                    destinationRadius) + member.halfWidth
                    + 0.1 + member.feet.z();
            raise = Math.max(raise, ownRaise);
        }
        Map<UUID, GateTransitMath.Point> result = new LinkedHashMap<>();
        for (Member member : members) {
            // X and z are negated to mirror each member through the crossing, while y is kept.
            result.put(member.id, new GateTransitMath.Point(
                    -member.feet.x(), member.feet.y(), -member.feet.z() + raise));
        }
        return result;
    }

    public record Leash(UUID mob, UUID holder) {}

    public static List<Member> gather(List<Member> members, Map<UUID, UUID> vehicleRoots,
            Map<UUID, Double> riderFeet, List<Leash> leashes, UUID leader, int phase) {
        return gather(members, vehicleRoots, riderFeet, leashes, leader, phase, GateTransitMath.RADIUS);
    }

    public static List<Member> gather(List<Member> members, Map<UUID, UUID> vehicleRoots,
            Map<UUID, Double> riderFeet, List<Leash> leashes, UUID leader, int phase, double baseRadius) {
        // Phase 0 returns the input list itself, not a copy.
        if (phase == 0) return members;
        Map<UUID, Member> moved = new LinkedHashMap<>();
        Map<UUID, List<UUID>> trees = new LinkedHashMap<>();
        for (Member member : members) {
            moved.put(member.id, member);
            trees.computeIfAbsent(vehicleRoots.get(member.id), key -> new ArrayList<>()).add(member.id);
        }
        Member leaderMember = moved.get(leader);
        UUID leaderRoot = vehicleRoots.get(leader);
        if (leaderMember == null) return List.of();
        // The leader's vehicle tree never moves; every other tree is fitted and shifted as one
        // unit.
        for (Map.Entry<UUID, List<UUID>> tree : trees.entrySet()) {
            if (tree.getKey().equals(leaderRoot)) continue;
            Member root = moved.get(tree.getKey());
            if (root == null) return List.of();
            double left = Double.POSITIVE_INFINITY; double right = -left;
            double bottom = left; double top = -left;
            for (UUID id : tree.getValue()) {
                Member member = moved.get(id);
                left = Math.min(left, member.feet.x() - member.halfWidth);
                right = Math.max(right, member.feet.x() + member.halfWidth);
                bottom = Math.min(bottom, member.feet.y());
                top = Math.max(top, member.feet.y() + member.height);
            }
            // The tree's bounding box must fit in a circle of radius baseRadius minus 0.0001,
            // tested by its half-diagonal.
            double halfX = (right - left) * 0.5;
            double halfY = (top - bottom) * 0.5;
            double budget = baseRadius - 0.0001;
            if (halfX * halfX + halfY * halfY >= budget * budget) return List.of();
            double centerX = (left + right) * 0.5;
            double desiredY = (bottom + top) * 0.5 - GateTransitMath.CENTER_Y;
            // The tree is raised by how far the leader's feet sit above the tree root's feet, plus
            // 0.25 in phase 2 or 0.5 in phase 3.
            double leaderLift = Math.max(0.0, leaderMember.feet.y() - root.feet.y());
            double ascent = phase == 2 ? 0.25 : phase == 3 ? 0.5 : 0.0;
            // The Y clamp keeps the box corner inside the circle. With budget 5, halfX 3 and halfY
            // 1, the limit is sqrt(25-9)-1 = 3, and at prescribedY 3 the X limit becomes
            // sqrt(25-16)-3 = 0.
            double verticalLimit = Math.sqrt(budget * budget - halfX * halfX) - halfY;
            // Phase 4 centres the box on x 0 and y CENTER_Y, ignoring lift and ascent.
            double prescribedY = phase == 4 ? 0.0 : Math.max(-verticalLimit,
                    Math.min(verticalLimit, desiredY + (leaderLift + ascent)));
            double xLimit = Math.max(0.0, Math.sqrt(Math.max(0.0,
                    budget * budget - Math.pow(Math.abs(prescribedY) + halfY, 2.0))) - halfX);
            double prescribedX = phase == 4 ? 0.0 : Math.max(-xLimit, Math.min(xLimit, centerX));
            // Shifting by the prescribed value minus the current centre moves the box centre to
            // (prescribedX, CENTER_Y + prescribedY).
            shift(moved, tree.getValue(), prescribedX - centerX, prescribedY - desiredY, 0.0);
            double zLow = Double.NEGATIVE_INFINITY;
            double zHigh = Double.POSITIVE_INFINITY;
            // Only leashes from this tree to another tree limit z. Each one gives a window of z
            // shifts that keeps the mob within 9.5 units of its holder, since 90.25 is 9.5
            // squared. Y is measured after removing each end's riderFeet offset.
            for (Leash leash : leashes) {
                if (!vehicleRoots.get(leash.mob).equals(tree.getKey())) continue;
                if (vehicleRoots.get(leash.holder).equals(tree.getKey())) continue;
                Member mob = moved.get(leash.mob);
                Member holder = moved.get(leash.holder);
                if (mob == null || holder == null) return List.of();
                double dx = mob.feet.x() - holder.feet.x();
                double dy = (mob.feet.y() - riderFeet.getOrDefault(leash.mob, 0.0))
                        - (holder.feet.y() - riderFeet.getOrDefault(leash.holder, 0.0));
                double allowed = 90.25 - dx * dx - dy * dy;
                if (allowed < 0.0) return List.of();
                double dz = Math.sqrt(allowed);
                double currentZ = mob.feet.z() - holder.feet.z();
                zLow = Math.max(zLow, -dz - currentZ);
                zHigh = Math.min(zHigh, dz - currentZ);
            }
            if (zLow > zHigh) return List.of();
            // The z shift is the value nearest zero inside every window; windows that do not
            // overlap fail.
            double prescribedZ = Math.max(zLow, Math.min(zHigh, 0.0));
            shift(moved, tree.getValue(), 0.0, 0.0, prescribedZ);
        }
        // Every leash is checked again after all trees have moved, because a holder's tree can
        // shift after its mob's window was computed. The extra 0.00001 absorbs rounding.
        for (Leash leash : leashes) {
            Member mob = moved.get(leash.mob);
            Member holder = moved.get(leash.holder);
            double dx = mob.feet.x() - holder.feet.x();
            double dy = (mob.feet.y() - riderFeet.getOrDefault(leash.mob, 0.0))
                    - (holder.feet.y() - riderFeet.getOrDefault(leash.holder, 0.0));
            double dz = mob.feet.z() - holder.feet.z();
            if (dx * dx + dy * dy + dz * dz > 90.25001) return List.of();
        }
        // Members keep their input order, because replacing a value in a LinkedHashMap keeps its
        // position.
        return List.copyOf(moved.values());
    }

    private static void shift(Map<UUID, Member> all, List<UUID> ids, double x, double y, double z) {
        for (UUID id : ids) {
            Member member = all.get(id);
            all.put(id, new Member(id, new GateTransitMath.Point(member.feet.x() + x,
                    member.feet.y() + y, member.feet.z() + z), member.halfWidth, member.height));
        }
    }

    public static Map<UUID, GateTransitMath.Point> hold(List<Member> members, double age, double baseRadius) {
        // Because raise starts at 0, hold never lowers anyone, and every member gets the same
        // lift. For example, feet z 0, surface 0.5 and halfWidth 0.3 give a raise of 0.9.
        double raise = 0.0;
        for (Member member : members) {
            raise = Math.max(raise, GateTransitMath.surface(member.feet, member.height, age, baseRadius)
                    + member.halfWidth + 0.1 - member.feet.z());
        }
        Map<UUID, GateTransitMath.Point> result = new LinkedHashMap<>();
        for (Member member : members) {
            result.put(member.id, new GateTransitMath.Point(member.feet.x(), member.feet.y(),
                    member.feet.z() + raise));
        }
        return result;
    }

    public static Map<UUID, GateTransitMath.Point> hold(List<Member> members, double age) {
        return hold(members, age, GateTransitMath.RADIUS);
    }
}
