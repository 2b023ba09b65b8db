/*
 * Registers compatibility hooks on the mod event bus for each optional mod that ModList reports as
 * loaded. The MineColonies bootstrap is reached by class name through reflection, and every
 * reflective failure there is logged rather than thrown, so loading continues without that
 * integration.
 */
package com.welbelix.sgjourney_mobs.compat;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

public final class OptionalCompatLoader {
    private static final String MINECOLONIES_MOD_ID = "minecolonies";

    private static final String MINECOLONIES_BOOTSTRAP_CLASS =
            "com.welbelix.sgjourney_mobs.compat.minecolonies.MineColoniesCompat";

    private OptionalCompatLoader() {}

    public static void load(IEventBus modBus) {
        if (ModList.get().isLoaded("simulated")) {
            SimulatedNavigationCompat.register(modBus);
        }
        if (ModList.get().isLoaded("computercraft")) {
            modBus.addListener(TauriComputerCraftCompat::registerCapabilities);
            modBus.addListener(DialingComputerPeripheral::registerCapabilities);
        }

        if (ModList.get().isLoaded(MINECOLONIES_MOD_ID)) {
            loadMineColonies(modBus);
        } else {
            SGJourneyMobs.LOGGER.info("MineColonies not detected. Ring of the Gods integration skipped.");
        }
    }

    private static void loadMineColonies(IEventBus modBus) {
        try {
            // Loading by string means the MineColonies-dependent class is first loaded only after
            // the mod is confirmed present. register must be a public static method taking
            // IEventBus, since it is invoked with a null receiver.
            Class<?> bootstrap = Class.forName(MINECOLONIES_BOOTSTRAP_CLASS);
            Method register = bootstrap.getMethod("register", IEventBus.class);
            register.invoke(null, modBus);
            SGJourneyMobs.LOGGER.info("MineColonies detected. Ring of the Gods integration enabled.");
        } catch (ClassNotFoundException exception) {
            SGJourneyMobs.LOGGER.error(
                    "MineColonies is installed, but the SGJourney Mobs MineColonies compatibility class could not be found.",
                    exception
            );
        } catch (NoSuchMethodException exception) {
            SGJourneyMobs.LOGGER.error(
                    "MineColonies compatibility bootstrap is missing its register(IEventBus) method.",
                    exception
            );
        } catch (IllegalAccessException exception) {
            SGJourneyMobs.LOGGER.error("MineColonies compatibility bootstrap could not be accessed.", exception);
        } catch (InvocationTargetException exception) {
            // The wrapped cause is logged instead, so the log shows the error thrown inside
            // register; the wrapper is the fallback if no cause is set.
            Throwable cause = exception.getCause();
            SGJourneyMobs.LOGGER.error(
                    "MineColonies compatibility failed during registration.",
                    cause != null ? cause : exception
            );
        }
    }
}
