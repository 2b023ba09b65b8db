// Stand-in for Simulated (not the real code): only what this mod uses.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.nav_table.navigation_target.NavigationTarget;
import net.minecraft.core.component.DataComponentType;

/** Simulated's item components. */
public final class SimDataComponents {
    /** The navigation target an item gives a navigation table. */
    public static final DataComponentType<NavigationTarget> TARGET = DataComponentType.<NavigationTarget>builder().build();

    private SimDataComponents() {
    }
}
