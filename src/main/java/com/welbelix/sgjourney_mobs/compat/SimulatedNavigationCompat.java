/*
 * Exposes the Goa'uld Stargate locator item as a navigation target for the Simulated mod's
 * navigation table, using only reflection so that mod is not a compile-time dependency. register
 * first checks the expected interface, methods and TARGET component field. It then builds a
 * dynamic proxy for the interface, registers the proxy in the simulated:navigation_target
 * registry, and adds a listener that sets TARGET as a default component of the locator item. Any
 * mismatch in these checks logs a warning and registers nothing. The proxy answers getTarget with
 * the locator's stored destination when it lies in the table's dimension.
 */
package com.welbelix.sgjourney_mobs.compat;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.items.GoauldStargateLocatorItem;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

public final class SimulatedNavigationCompat {
    private static final String API = "dev.simulated_team.simulated.";

    private SimulatedNavigationCompat() {}

    public static void register(IEventBus bus) {
        Field componentField;
        Object target;
        try {
            ClassLoader loader = SimulatedNavigationCompat.class.getClassLoader();
            // Passing false for initialize avoids running the API classes' static initializers
            // while probing.
            Class<?> targetClass = Class.forName(API + "content.blocks.nav_table.navigation_target.NavigationTarget", false, loader);
            Class<?> tableClass = Class.forName(API + "content.blocks.nav_table.NavTableBlockEntity", false, loader);
            Method getTarget = targetClass.getMethod("getTarget", tableClass, ItemStack.class);
            Method getPosition = tableClass.getMethod("getProjectedSelfPos");
            // invokeTarget casts the first argument to BlockEntity and the method results to Vec3,
            // so each of these checks guards a later cast.
            if (!targetClass.isInterface() || !BlockEntity.class.isAssignableFrom(tableClass)
                    || getTarget.getReturnType() != Vec3.class || getPosition.getReturnType() != Vec3.class)
                throw new NoSuchMethodException("Unsupported Simulated navigation-target signature");
            // The proxy can only implement getTarget, so any other abstract method makes the API unusable
            for (Method method : targetClass.getMethods()) {
                if (Modifier.isAbstract(method.getModifiers()) && !method.equals(getTarget))
                    throw new NoSuchMethodException("Unsupported abstract navigation method: " + method);
            }
            // The field is only validated here; its value is read in addComponent when the event
            // fires.
            componentField = Class.forName(API + "index.SimDataComponents", false, loader).getField("TARGET");
            if (!Modifier.isStatic(componentField.getModifiers())
                    || !DataComponentType.class.isAssignableFrom(componentField.getType()))
                throw new NoSuchFieldException("Unsupported Simulated TARGET component");
            // The handler captures the two resolved Methods, so each proxy call is dispatched
            // without further lookups.
            target = Proxy.newProxyInstance(targetClass.getClassLoader(), new Class<?>[] { targetClass },
                    (proxy, method, args) -> invokeTarget(proxy, method, args, getTarget, getPosition));
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            SGJourneyMobs.LOGGER.warn("Simulated navigation API unavailable; Stargate locator table support skipped.", incompatible);
            return;
        }

        // The registry is addressed by name only, because its element type is unknown at compile
        // time; Object stands in for the navigation-target interface.
        ResourceKey<Registry<Object>> key = ResourceKey.createRegistryKey(
                ResourceLocation.fromNamespaceAndPath("simulated", "navigation_target"));
        DeferredRegister<Object> targets = DeferredRegister.create(key, "sgjourney_mobs");
        // The registered entry always supplies the single proxy built above.
        Supplier<Object> locator = targets.register("goauld_stargate_locator", () -> target);
        targets.register(bus);
        // Passing the registry supplier makes the component value the object held by the registry.
        bus.addListener((ModifyDefaultComponentsEvent event) -> addComponent(event, componentField, locator));
    }

    @SuppressWarnings("unchecked")
    private static void addComponent(ModifyDefaultComponentsEvent event, Field field, Supplier<Object> targetSupplier) {
        try {
            // TARGET was checked to be static, so it is read with a null receiver; the unchecked
            // cast relies on the DataComponentType check made in register.
            var component = (DataComponentType<Object>) field.get(null);
            event.modify(ModItems.GOAULD_STARGATE_LOCATOR.get(), builder -> builder.set(component, targetSupplier.get()));
            SGJourneyMobs.LOGGER.info("Goa'uld Stargate Locator navigation-table support enabled.");
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            SGJourneyMobs.LOGGER.warn("Could not attach the Simulated navigation component to the Stargate locator.", incompatible);
        }
    }

    static Object invokeTarget(Object proxy, Method method, Object[] args,
            Method getTarget, Method getPosition) throws Throwable {
        // Identity equals and hashCode make each proxy behave as a distinct object in maps and
        // sets.
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "SG Mobs Stargate Locator Navigation Target";
                default -> throw new UnsupportedOperationException(method.toString());
            };
        }
        if (method.equals(getTarget)) {
            BlockEntity table = (BlockEntity) args[0];
            // A table with no level yet cannot be compared by dimension, so it yields no target.
            if (table == null || table.getLevel() == null) return null;
            ItemStack locator = (ItemStack) args[1];
            // An empty stack skips the destination lookup. No destination, or one in another
            // dimension, gives null.
            GoauldStargateLocatorItem.Destination destination = locator.isEmpty()
                    ? null : GoauldStargateLocatorItem.destination(locator);
            if (destination == null || !table.getLevel().dimension().location().equals(destination.dimension())) return null;
            // The table's projected position contributes only its height, which becomes the
            // target's y.
            Vec3 self = (Vec3) getPosition.invoke(table);
            return horizontalTarget(destination, table.getLevel().dimension().location(), self.y);
        }
        // Default interface methods run their own body; a no-argument call arrives with null args,
        // so an empty array is supplied.
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args == null ? new Object[0] : args);
        }
        throw new UnsupportedOperationException("Unsupported navigation method: " + method);
    }

    @Nullable
    static Vec3 horizontalTarget(@Nullable GoauldStargateLocatorItem.Destination destination,
            ResourceLocation currentDimension, double distantApproachHeight) {
        // Repeats the dimension check so the method gives a correct result on its own. Example: a
        // destination at block x 10, z -3 with approach height 120 gives (10.5, 120, -2.5), the
        // centre of that block column.
        if (destination == null || !destination.dimension().equals(currentDimension)) return null;
        return new Vec3(destination.position().getX() + 0.5, distantApproachHeight, destination.position().getZ() + 0.5);
    }
}
