/*
 * Turns vehicle and leash links between mobs into a travel plan. The constructor records each link
 * in both directions. plan walks the component reached from a seed and resolves every member to
 * the root of its vehicle chain. It then orders those roots so that holders come before the trees
 * they hold, and lists each vehicle tree breadth-first from its root. Failures come back as a Plan
 * with a non-empty error, not as an exception, and such a Plan carries the component rather than a
 * travel order.
 */
package com.welbelix.wayfarer.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TransitGroupGraph {
    public static final int LIMIT = 64;

    public record Node(UUID id, UUID vehicle, UUID holder, boolean supported) {}

    /**
     * An empty error marks a usable plan. The error "unsupported" still carries a leader and a
     * full order.
     */
    public record Plan(UUID leader, List<UUID> order, String error) {
        public boolean valid() {
            return error.isEmpty();
        }
    }

    /**
     * Keyed by id in input order; a later node with the same id replaces the earlier one.
     */
    private final Map<UUID, Node> nodes = new LinkedHashMap<>();
    /**
     * Can hold ids that appear only as a vehicle or a holder, so plan can reach ids that have no
     * Node.
     */
    private final Map<UUID, Set<UUID>> neighbors = new HashMap<>();

    public TransitGroupGraph(Collection<Node> input) {
        for (Node node : input) {
            nodes.put(node.id, node);
        }
        // Vehicle and leash links are stored as undirected edges.
        for (Node node : input) {
            for (UUID other : new UUID[]{node.vehicle, node.holder}) {
                if (other != null) {
                    neighbors.computeIfAbsent(node.id, ignored -> new LinkedHashSet<>()).add(other);
                    neighbors.computeIfAbsent(other, ignored -> new LinkedHashSet<>()).add(node.id);
                }
            }
        }
    }

    public boolean linked(UUID mob) {
        // True when the mob rides something, carries a rider, holds a leash or is held by one.
        return !neighbors.getOrDefault(mob, Set.of()).isEmpty();
    }

    public Plan plan(UUID seed) {
        Set<UUID> component = new LinkedHashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        pending.add(seed);
        while (!pending.isEmpty()) {
            UUID current = pending.remove();
            if (!component.add(current)) {
                continue;
            }
            pending.addAll(neighbors.getOrDefault(current, Set.of()));
        }
        // The size check runs before any node lookup, so an oversized group fails with "limit"
        // even if it also has missing nodes.
        if (component.size() > LIMIT) {
            return new Plan(null, List.copyOf(component), "limit");
        }

        Map<UUID, UUID> rootById = new HashMap<>();
        boolean unsupported = false;
        for (UUID id : component) {
            Node node = nodes.get(id);
            if (node == null) {
                return new Plan(null, List.copyOf(component), "missing");
            }
            unsupported |= !node.supported;
            Set<UUID> vehiclePath = new HashSet<>();
            UUID cursor = id;
            // Follows vehicle links upward until it reaches a node without a vehicle. Meeting an
            // id twice on this walk means the chain loops.
            while (true) {
                if (!vehiclePath.add(cursor)) {
                    return new Plan(null, List.copyOf(component), "vehicle cycle");
                }
                Node current = nodes.get(cursor);
                if (current == null) {
                    return new Plan(null, List.copyOf(component), "missing");
                }
                if (current.vehicle == null) {
                    rootById.put(id, cursor);
                    break;
                }
                cursor = current.vehicle;
            }
        }
        Set<UUID> roots = new LinkedHashSet<>(rootById.values());

        Map<UUID, Set<UUID>> outgoing = new HashMap<>();
        Map<UUID, Integer> indegree = new HashMap<>();
        for (UUID root : roots) {
            indegree.put(root, 0);
        }
        for (UUID id : component) {
            Node node = nodes.get(id);
            if (node.holder == null) {
                continue;
            }
            UUID holder = rootById.get(node.holder);
            UUID current = rootById.get(id);
            if (holder == null) {
                return new Plan(null, List.copyOf(component), "missing holder");
            }
            if (holder.equals(current)) {
                // Leashes within one vehicle tree do not order the roots.
                continue;
            }
            // Only a new root-to-root edge raises the indegree, so several leashes between the
            // same two trees count once.
            if (outgoing.computeIfAbsent(holder, ignored -> new LinkedHashSet<>()).add(current)) {
                indegree.merge(current, 1, Integer::sum);
            }
        }

        ArrayDeque<UUID> pendingRoots = new ArrayDeque<>();
        for (UUID root : roots) {
            if (indegree.get(root) == 0) {
                pendingRoots.add(root);
            }
        }
        // Exactly one tree may be unheld. For roots A and B, where a mob in B is leashed to a mob
        // in A, A has indegree 0 and becomes the leader.
        if (pendingRoots.size() != 1) {
            return new Plan(null, List.copyOf(component),
                    pendingRoots.isEmpty() ? "leash cycle" : "multiple leaders");
        }
        UUID leader = pendingRoots.peek();
        List<UUID> rootOrder = new ArrayList<>();
        while (!pendingRoots.isEmpty()) {
            UUID current = pendingRoots.remove();
            rootOrder.add(current);
            for (UUID follower : outgoing.getOrDefault(current, Set.of())) {
                if (indegree.merge(follower, -1, Integer::sum) == 0) {
                    pendingRoots.add(follower);
                }
            }
        }
        // One start can still leave a cycle elsewhere. With A holding B, B holding C and C holding
        // B, only A is ever emitted, and this error keeps the leader.
        if (rootOrder.size() != roots.size()) {
            return new Plan(leader, List.copyOf(component), "leash cycle");
        }

        // Trees follow the leash order, and each tree lists vehicles before their riders.
        List<UUID> order = new ArrayList<>();
        for (UUID root : rootOrder) {
            ArrayDeque<UUID> riders = new ArrayDeque<>();
            riders.add(root);
            while (!riders.isEmpty()) {
                UUID current = riders.remove();
                order.add(current);
                for (UUID rider : component) {
                    if (current.equals(nodes.get(rider).vehicle)) {
                        // Riders are visited in input order.
                        riders.add(rider);
                    }
                }
            }
        }
        // Unsupported members are reported only after the whole order is built.
        return new Plan(leader, List.copyOf(order), unsupported ? "unsupported" : "");
    }
}
