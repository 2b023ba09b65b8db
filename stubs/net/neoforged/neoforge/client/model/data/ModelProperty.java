// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
