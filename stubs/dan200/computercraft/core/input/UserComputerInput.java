// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.core.input;

import dan200.computercraft.client.gui.ClientComputerInput;
import dan200.computercraft.core.terminal.Terminal;

/** Turns key presses and typed characters into computer events. */
public class UserComputerInput {
    private final ClientComputerInput input;

    public UserComputerInput(ClientComputerInput input, Terminal terminal) {
        this.input = input;
    }

    public void keyDown(int key, boolean repeat) {
        input.queueEvent("key", key, repeat);
    }

    public void keyUp(int key) {
        input.queueEvent("key_up", key);
    }

    public void charTyped(char ch) {
        input.queueEvent("char", String.valueOf(ch));
    }
}
