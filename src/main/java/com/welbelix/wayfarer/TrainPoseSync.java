package com.welbelix.wayfarer;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/// Reflectively installs physical train state without running normal movement ticks.
final class TrainPoseSync {
    /// Finds a declared field anywhere in the class hierarchy.
    private static Field field(Entity body, String name) throws ReflectiveOperationException {
        // Walks from the runtime class up through every superclass, so non-public fields declared
        // on a parent are found too. The most derived declaration wins when names repeat.
        for (Class<?> type = body.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field value = type.getDeclaredField(name);
                value.setAccessible(true);
                return value;
            } catch (NoSuchFieldException ignored) {}
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /// Reads a public float rotation field.
    static float angle(Entity body, String name) throws ReflectiveOperationException {
        // getField sees public fields only, inherited ones included. A non-public or non-float
        // field throws instead of returning a value.
        return body.getClass().getField(name).getFloat(body);
    }

    /// Sets previous positions and angles to the current ones.
    static void resetMotion(Entity body) throws ReflectiveOperationException {
        // Previous and current positions become equal, leaving a zero delta, so the next
        // interpolated frame starts at the current position.
        body.xo = body.xOld = body.getX();
        body.yo = body.yOld = body.getY();
        body.zo = body.zOld = body.getZ();
        // Carry the current angles into the interpolation baseline.
        body.getClass().getField("prevYaw").setFloat(body, angle(body, "yaw"));
        body.getClass().getField("prevPitch").setFloat(body, angle(body, "pitch"));
        body.getClass().getField("firstPositionUpdate").setBoolean(body, true);
        // Runs after the local baselines are set, so it sees the already-reset state.
        SableAccess.call(body, "setServerSidePrevPosition");
    }

    /// Resets motion, then clears the first-update flag.
    static void resumeMotion(Entity body) throws ReflectiveOperationException {
        resetMotion(body);
        // Must come after resetMotion, which sets this flag to true. The result is a reset
        // baseline with the flag left false.
        body.getClass().getField("firstPositionUpdate").setBoolean(body, false);
    }

    /// Serializes the carriage sync data to bytes.
    static byte[] encode(Entity body) throws ReflectiveOperationException {
        // Called before getCarriageData so the written data follows this call.
        SableAccess.call(body, "syncCarriage");
        // The bytes are copied out before the finally block releases the buffer, so the returned
        // array outlives it. The buffer is released on failure too.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            Object data = SableAccess.call(body, "getCarriageData");
            SableAccess.call(data, "write", buffer);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    /**
     * Inverse of encode. The wrapped buffer shares the array without copying, and releasing it
     * leaves the caller's array untouched.
     */
    static Object decode(byte[] bytes) throws ReflectiveOperationException {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            // Looked up by name, so a missing class surfaces as ClassNotFoundException here.
            return Class.forName("com.simibubi.create.content.trains.entity.CarriageSyncData")
                .getConstructor(FriendlyByteBuf.class).newInstance(buffer);
        } finally {
            buffer.release();
        }
    }

    /// Requires every bogey connection before the destination graph may own live physics.
    static boolean graphReady(Object data, Object graph) throws ReflectiveOperationException {
        // Null entries are skipped and do not count toward the two required.
        List<?> wheels = (List<?>) data.getClass().getField("wheelLocations").get(data);
        int found = 0;
        for (Object wheel : wheels) {
            if (wheel == null) {
                continue;
            }
            Object nodes = SableAccess.call(wheel, "getFirst");
            Object first = SableAccess.call(graph, "getNode", SableAccess.call(nodes, "getFirst"));
            Object second = SableAccess.call(graph, "getNode", SableAccess.call(nodes, "getSecond"));
            if (first == null || second == null) {
                return false;
            }
            // Require the edge from the first node to the second before treating the bogey as restored.
            Map<?, ?> firstEdges = (Map<?, ?>) SableAccess.call(graph, "getConnectionsFrom", first);
            // Only the direction from first to second is checked.
            if (!firstEdges.containsKey(second)) {
                return false;
            }
            found++;
        }
        // Every present bogey must resolve, and at least two must be present.
        return found >= 2;
    }

    /// Installs all train handles before retransforming carriage-local geometry.
    static void apply(Entity body, Object carriage, Object graph, UUID graphId, Object data)
        throws ReflectiveOperationException {
        // Throws on the server before any state is touched, so apply only runs client-side.
        bindClient(body, carriage);
        Object train = carriage.getClass().getField("train").get(carriage);
        train.getClass().getField("graph").set(train, graph);
        // Publish the destination graph id on the tracked entity data.
        body.getEntityData()
            .set((EntityDataAccessor<Optional<UUID>>) field(body, "TRACK_GRAPH").get(null),
            Optional.of(graphId));

        // Drops stale slice state: the points are marked uninitialised, the entity is held weakly
        // so this state does not keep it alive, and there is no pivot and a zero cutoff.
        Object dimension = SableAccess.call(carriage, "getDimensional", body.level());
        dimension.getClass().getField("pointsInitialised").setBoolean(dimension, false);
        dimension.getClass().getField("entity").set(dimension, new WeakReference<>(body));
        dimension.getClass().getField("pivot").set(dimension, null);
        dimension.getClass().getField("cutoff").setFloat(dimension, 0f);

        // Publish the sync data before applying it to the carriage.
        EntityDataAccessor<Object> dataKey = (EntityDataAccessor<Object>)
            field(body, "CARRIAGE_DATA").get(null);
        body.getEntityData().set(dataKey, data);
        SableAccess.call(data, "apply", body, carriage);
        SableAccess.call(carriage, "updateContraptionAnchors");
        // Mark the next position update as the first one.
        body.getClass().getField("firstPositionUpdate").setBoolean(body, true);
        // Aligns after the data is applied and the anchors are updated, and before resetMotion, so
        // the motion baseline captures the aligned pose.
        SableAccess.call(carriage, "alignEntity", body.level());
        // This also leaves firstPositionUpdate true.
        resetMotion(body);
        SableAccess.call(dimension, "updateRenderedCutoff");
        // Clear the left-ticking-chunks marker on arrival.
        body.getClass().getField("leftTickingChunks").setBoolean(body, false);
        // Make the arrived carriage renderable again.
        body.getClass().getField("validForRender").setBoolean(body, true);
    }

    /// Clears the portal cutoff slice of a carriage's dimensional state.
    static void clearPortalSlice(Object carriage, Level level) throws ReflectiveOperationException {
        // The same pivot and cutoff reset as apply, leaving the entity reference and points flag
        // alone.
        Object dimension = SableAccess.call(carriage, "getDimensional", level);
        dimension.getClass().getField("pivot").set(dimension, null);
        dimension.getClass().getField("cutoff").setFloat(dimension, 0f);
        SableAccess.call(dimension, "updateRenderedCutoff");
    }

    /// Binds a client carriage entity to its train carriage.
    static void bindClient(Entity body, Object carriage) throws ReflectiveOperationException {
        if (!body.level().isClientSide) {
            throw new IllegalStateException("Client train binding called on server");
        }
        Object train = carriage.getClass().getField("train").get(carriage);
        int index = ((List<?>) train.getClass().getField("carriages").get(train))
            .indexOf(carriage);
        // indexOf compares with equals. A carriage missing from its own train is rejected before
        // any field is written.
        if (index < 0) {
            throw new IllegalArgumentException("Carriage not in train");
        }
        // Goes through field() because this field may be non-public. The fields set with getField
        // must be public.
        field(body, "carriage").set(body, carriage);
        body.getClass().getField("trainId").set(body, train.getClass().getField("id").get(train));
        body.getClass().getField("carriageIndex").setInt(body, index);
    }

    /// Installs the graph and reapplies wheel data to an existing carriage.
    static void applyWheels(Entity context, Object carriage, Object graph, Object data)
        throws ReflectiveOperationException {
        // Unlike apply, this has no side check and does not bind or reset the entity.
        Object train = carriage.getClass().getField("train").get(carriage);
        train.getClass().getField("graph").set(train, graph);
        Object dimension = SableAccess.call(carriage, "getDimensional", context.level());
        dimension.getClass().getField("pointsInitialised").setBoolean(dimension, false);
        SableAccess.call(data, "apply", context, carriage);
        // The data is deliberately applied a second time.
        SableAccess.call(data, "apply", context, carriage);
    }

    private TrainPoseSync() {}
}
