// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

// Keeps its text and cursor; typed characters, Backspace, Delete and the arrow/Home/End keys edit it as in the game.
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    /**
     * Border, colours and hint are only stored, since nothing is drawn.
     */
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    /**
     * Only clamped and stored: inserts and deletes here ignore any selection, where the game
     * replaces or removes the text between cursor and highlight.
     */
    private int highlightPos;
    private int textColor = 14737632;
    private int textColorUneditable = 7368816;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    /**
     * A click focuses the box but, unlike the game, never moves the cursor to the clicked
     * character, as onClick is not overridden.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox editBox, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (editBox != null) setValue(editBox.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void insertText(String text) {
        String filtered = text.chars().filter(c -> c >= ' ' && c != 127 && c != 167)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (filtered.length() > room) filtered = filtered.substring(0, Math.max(0, room));
        String next = value.substring(0, cursorPos) + filtered + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += filtered.length();
        onValueChange(value);
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
    }

    public void setHighlightPos(int position) {
        this.highlightPos = Math.clamp(position, 0, value.length());
    }

    public void moveCursorToEnd() {
        cursorPos = value.length();
    }

    /**
     * Modifiers are ignored, so Ctrl word jumps and deletes, Shift selection, Select All, copy,
     * cut and paste do nothing here.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> setCursorPosition(cursorPos + 1);
            case 263 -> setCursorPosition(cursorPos - 1);
            case 268 -> setCursorPosition(0);
            case 269 -> moveCursorToEnd();
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint >= ' ' && codePoint != 127 && codePoint != 167) {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, getMessage());
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean enabled) {
        this.isEditable = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
