// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
