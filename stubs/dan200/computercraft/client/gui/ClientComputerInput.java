// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.client.gui;

import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;

/** Sends terminal input to the menu's computer as events (where the menu holds one). */
public class ClientComputerInput {
    private final ComputerMenuWithoutInventory menu;

    public ClientComputerInput(ComputerMenuWithoutInventory menu) {
        this.menu = menu;
    }

    public void queueEvent(String event, Object... arguments) {
        ServerComputer computer = menu.getComputer();
        if (computer != null) computer.queueEvent(event, arguments);
    }
}
