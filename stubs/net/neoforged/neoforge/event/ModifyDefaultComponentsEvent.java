// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Collects the requested changes; the loader stand-in applies them to the items.
public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ItemLike, Consumer<DataComponentPatch.Builder>>> modifications = new ArrayList<>();

    public ModifyDefaultComponentsEvent() {
    }

    public void modify(ItemLike item, Consumer<DataComponentPatch.Builder> patch) {
        modifications.add(Map.entry(item, patch));
    }

    public List<Map.Entry<ItemLike, Consumer<DataComponentPatch.Builder>>> getModifications() {
        return Collections.unmodifiableList(modifications);
    }
}
