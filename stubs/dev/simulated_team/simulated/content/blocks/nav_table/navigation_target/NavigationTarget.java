// Stand-in for Simulated (not the real code): only what this mod uses.
package dev.simulated_team.simulated.content.blocks.nav_table.navigation_target;

import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** What an item held by a navigation table points to: a place in the table's level, or null for none. */
public interface NavigationTarget {
    Vec3 getTarget(NavTableBlockEntity table, ItemStack stack);
}
