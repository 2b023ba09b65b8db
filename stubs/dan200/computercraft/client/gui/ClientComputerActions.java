// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.client.gui;

import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;

/** Power buttons of a computer screen. This stand-in has no network of its own: it acts on the menu's computer where the menu holds one. */
public class ClientComputerActions {
    private final ComputerMenuWithoutInventory menu;

    public ClientComputerActions(ComputerMenuWithoutInventory menu) {
        this.menu = menu;
    }

    public void turnOn() {
        ServerComputer computer = menu.getComputer();
        if (computer != null) computer.turnOn();
    }

    public void shutdown() {
        ServerComputer computer = menu.getComputer();
        if (computer != null) computer.shutdown();
    }

    public void reboot() {
        ServerComputer computer = menu.getComputer();
        if (computer != null) computer.reboot();
    }
}
