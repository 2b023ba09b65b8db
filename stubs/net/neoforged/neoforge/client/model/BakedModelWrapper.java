// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T> {
}
