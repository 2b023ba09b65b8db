// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.core.terminal;

/** A text terminal: a grid of characters with a cursor. */
public class Terminal {
    private final int width;
    private final int height;
    private final char[][] text;

    public Terminal(int width, int height) {
        this.width = width;
        this.height = height;
        this.text = new char[height][width];
        for (char[] row : text) java.util.Arrays.fill(row, ' ');
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLine(int y) {
        return new String(text[y]);
    }

    public void write(int x, int y, String value) {
        for (int i = 0; i < value.length() && x + i < width; i++) if (x + i >= 0) text[y][x + i] = value.charAt(i);
    }
}
