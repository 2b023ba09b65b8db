// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
