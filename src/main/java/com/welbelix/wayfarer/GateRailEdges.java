/*
 * Answers, for rail-edge objects reached only by reflection, whether their two nodes form a
 * same-dimension train link, and caches each computed answer per edge instance.
 */
package com.welbelix.wayfarer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Server-thread checks on rail edges, read by reflection and cached per edge. */
public final class GateRailEdges {
    /**
     * Weak keys let discarded edges drop out; the map is synchronized because portal may be called
     * from any thread. Only answers computed on the server thread are stored.
     */
    private static final Map<Object, Boolean> KNOWN =
            Collections.synchronizedMap(new WeakHashMap<>());

    private record Fields(Field node1, Field node2) { }

    /**
     * Looks up the public node1 and node2 fields once per edge class; a missing field comes out as
     * IllegalStateException, which portal catches.
     */
    private static final ClassValue<Fields> FIELDS = new ClassValue<>() {
        @Override
        protected Fields computeValue(Class<?> type) {
            try {
                return new Fields(type.getField("node1"), type.getField("node2"));
            } catch (NoSuchFieldException error) {
                throw new IllegalStateException(error);
            }
        }
    };

    /** Whether the two nodes of this rail edge form a same-dimension train link.
     *  Answers false off the server thread or when reflection fails. */
    public static boolean portal(Object edge) {
        Boolean known = KNOWN.get(edge);
        if (known != null) return known;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.isSameThread()) return false;
        try {
            Fields fields = FIELDS.get(edge.getClass());
            Object node1 = fields.node1.get(edge);
            Object node2 = fields.node2.get(edge);
            // Null nodes answer false without caching, so the edge is checked again on a later
            // call.
            if (node1 == null || node2 == null) return false;

            boolean ours = GateVehicleCompat.sameDimensionTrainLink(
                    SableAccess.call(node1, "getLocation"),
                    SableAccess.call(node2, "getLocation"));
            KNOWN.put(edge, ours);
            return ours;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    /**
     * Drops every cached answer so edges are computed afresh.
     */
    static void clear() {
        KNOWN.clear();
    }

    private GateRailEdges() { }
}
