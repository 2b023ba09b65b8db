// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.shared.computer.inventory;

import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.network.container.ComputerContainerData;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import java.util.function.Predicate;

/** A computer's menu: on the server it holds the running computer, on the client the data it was opened with. */
public class ComputerMenuWithoutInventory extends AbstractContainerMenu {
    private final Predicate<Player> canUse;
    private final ServerComputer computer;
    private final Terminal terminal;
    private final boolean clientOn;

    public ComputerMenuWithoutInventory(MenuType<?> type, int id, Inventory inventory, Predicate<Player> canUse, ServerComputer computer) {
        super(type, id);
        this.canUse = canUse;
        this.computer = computer;
        this.terminal = computer.getTerminal();
        this.clientOn = false;
    }

    public ComputerMenuWithoutInventory(MenuType<?> type, int id, Inventory inventory, ComputerContainerData data) {
        super(type, id);
        this.canUse = player -> true;
        this.computer = null;
        this.terminal = new Terminal(data.width(), data.height());
        this.clientOn = data.on();
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public boolean isOn() {
        return computer != null ? computer.isOn() : clientOn;
    }

    public ServerComputer getComputer() {
        return computer;
    }

    @Override
    public boolean stillValid(Player player) {
        return canUse.test(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
