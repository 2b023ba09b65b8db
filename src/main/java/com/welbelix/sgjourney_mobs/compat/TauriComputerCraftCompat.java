/*
 * Registers a ComputerCraft peripheral capability for Tau'ri crystal interface block entities,
 * finding both the CC:T capability and the entity's peripheral accessors by reflection.
 * registerCapabilities must be handed the RegisterCapabilitiesEvent; it resolves the method chain
 * once, and each capability query then walks entity, wrapper, getPeripheral() and get(). Every
 * reflective failure, at registration or per query, is rethrown as an IllegalStateException built
 * by failure.
 */
package com.welbelix.sgjourney_mobs.compat;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Exposes Tau'ri advanced crystal interfaces as CC:T peripherals. */
public final class TauriComputerCraftCompat {
    private TauriComputerCraftCompat() {}

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        try {
            // If CC:T's class cannot be loaded, ClassNotFoundException reaches the outer catch and
            // registration fails with IllegalStateException.
            Class<?> capabilityApi = Class.forName(
                    "dan200.computercraft.api.peripheral.PeripheralCapability");
            @SuppressWarnings("unchecked")
            BlockCapability<Object, Direction> peripheralCapability = (BlockCapability<Object, Direction>)
                    capabilityApi.getMethod("get").invoke(null);
            // Each later lookup is resolved from the previous method's declared return type, so
            // the chain is fixed here and reused by every query.
            Method getWrapper = TauriCrystalInterfaceEntity.class.getMethod("getPeripheralWrapper");
            Method getPeripheral = getWrapper.getReturnType().getMethod("getPeripheral");
            Method getValue = getPeripheral.getReturnType().getMethod("get");

            event.registerBlockEntity(
                    peripheralCapability,
                    (BlockEntityType) ModBlockEntities.TAURI_CRYSTAL_INTERFACE.get(),
                    (blockEntity, direction) -> {
                        try {
                            Object wrapper = getWrapper.invoke((TauriCrystalInterfaceEntity) blockEntity);
                            // A missing wrapper answers the query with no peripheral instead of
                            // failing.
                            if (wrapper == null) return null;
                            return getValue.invoke(getPeripheral.invoke(wrapper));
                        } catch (ReflectiveOperationException exception) {
                            throw failure(exception);
                        }
                    });
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    /**
     * InvocationTargetException is unwrapped so the cause is the exception the invoked method
     * itself threw.
     */
    private static IllegalStateException failure(ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation
                ? invocation.getTargetException() : exception;
        return new IllegalStateException(
                "Unable to expose the Tau'ri advanced crystal interface to ComputerCraft", cause);
    }
}
