// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.client.gui.widgets;

import dan200.computercraft.client.gui.ClientComputerActions;
import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.core.terminal.Terminal;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** The terminal on a computer screen: sized from the terminal, passes keys on as computer input. Draws nothing. */
public class TerminalWidget extends AbstractWidget {
    private static final int FONT_WIDTH = 6;
    private static final int FONT_HEIGHT = 9;
    private static final int MARGIN = 2;
    private final UserComputerInput input;

    /**
     * The actions argument is ignored here; CC:Tweaked's widget uses held Ctrl shortcuts to
     * terminate, shut down or reboot.
     */
    public TerminalWidget(Terminal terminal, UserComputerInput input, ClientComputerActions actions, int x, int y) {
        super(x, y, terminal.getWidth() * FONT_WIDTH + MARGIN * 2, terminal.getHeight() * FONT_HEIGHT + MARGIN * 2, Component.empty());
        this.input = input;
    }

    public void update() {
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        input.keyDown(key, false);
        return true;
    }

    @Override
    public boolean keyReleased(int key, int scancode, int modifiers) {
        input.keyUp(key);
        return true;
    }

    @Override
    public boolean charTyped(char ch, int modifiers) {
        input.charTyped(ch);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
