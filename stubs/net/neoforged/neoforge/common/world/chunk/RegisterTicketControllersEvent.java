// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, TicketController> controllers;

    public RegisterTicketControllersEvent(Map<ResourceLocation, TicketController> controllers) {
        this.controllers = controllers;
    }

    public void register(TicketController controller) {
        if (controllers.putIfAbsent(controller.id(), controller) != null) {
            throw new IllegalArgumentException("Attempted to register two controllers with the same ID " + controller.id());
        }
        controller.registered = true;
    }
}
