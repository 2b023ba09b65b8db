/*
 * Keeps a grid of characters, each with a foreground and background palette index from 0 to 15,
 * plus a 1-based cursor at x, y and a 16-entry RGB palette. The grid size comes from the canvas
 * pixel size and a text scale, so resize and resizeCanvas reallocate the three parallel arrays and
 * copy over the top-left overlap. write, clearLine and scroll edit cells in row-major order, and
 * save and load round-trip the state through a CompoundTag, with load clamping the sizes, scale
 * and current colours before it resizes.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

public final class TerrainTerminal {
    /**
     * Sixteen RGB entries with no alpha; each terminal starts from its own clone, so palette edits
     * leave this array untouched.
     */
    public static final int[] DEFAULT_PALETTE = {
            0xF0F0F0, 0xF2B233, 0xE57FD8, 0x99B2F2,
            0xDEDE6C, 0x7FCC19, 0xF2B2CC, 0x4C4C4C,
            0x999999, 0x4C99B2, 0xB266E5, 0x3366CC,
            0x7F664C, 0x57A64E, 0xCC4C4C, 0x111111
    };

    /**
     * These defaults match a 256 by 256 canvas at scale 1: 256/16 gives 16 columns and 256/18
     * gives 14 rows.
     */
    public int width = 16;
    public int height = 14;
    /**
     * The cursor is 1-based and may sit outside the grid, in which case writes there are dropped
     * rather than failing.
     */
    public int x = 1;
    public int y = 1;
    public int foreground = 0;
    public int background = 15;
    public boolean blink;
    /**
     * Three parallel row-major arrays of width * height cells; fg and bg hold palette indices, not
     * RGB values.
     */
    public char[] text;
    public byte[] fg, bg;
    public int[] palette = DEFAULT_PALETTE.clone();

    public double scale = 1F;
    public int canvasWidth = 256;
    public int canvasHeight = 256;

    public TerrainTerminal() {
        allocate();
    }

    /**
     * New cells take spaces and the current foreground and background, so colour changes made
     * before a resize show up in the blank cells.
     */
    private void allocate() {
        text = new char[width * height];
        fg = new byte[text.length];
        bg = new byte[text.length];
        clear();
    }

    public void clear() {
        Arrays.fill(text, ' ');
        Arrays.fill(fg, (byte) foreground);
        Arrays.fill(bg, (byte) background);
    }

    public void clearLine() {
        // A cursor row outside the grid makes this do nothing rather than throw.
        if (y < 1 || y > height) return;
        for (int i = 0; i < width; i++) {
            text[(y - 1) * width + i] = ' ';
            fg[(y - 1) * width + i] = (byte) foreground;
            bg[(y - 1) * width + i] = (byte) background;
        }
    }

    /**
     * The scale must be a multiple of 0.5 from 0.5 to 5, and each cell is 16 by 18 canvas pixels
     * times the scale: a 512 by 256 canvas at scale 2 gives 512/32 = 16 columns and 256/36 = 7
     * rows, never fewer than 1 of either.
     */
    public void resize(double next) {
        if (next < 0.5 || next > 5 || next * 2 != Math.rint(next * 2))
            throw new IllegalArgumentException("Text scale must be 0.5 to 5 in steps of 0.5");
        int nextWidth = Math.max(1, (int) (canvasWidth / (16 * next)));
        int nextHeight = Math.max(1, (int) (canvasHeight / (18 * next)));
        // Returning early when nothing changes keeps the existing arrays and their content.
        if (scale == next && width == nextWidth && height == nextHeight) return;
        int oldWidth = width, oldHeight = height;
        char[] oldText = text;
        byte[] oldFg = fg, oldBg = bg;
        this.scale = next;
        width = nextWidth;
        height = nextHeight;
        allocate();
        // Only the top-left overlap is copied; cells beyond the new size are lost, and new cells
        // stay blank from allocate.
        for (int cy = 0; cy < Math.min(height, oldHeight); cy++) {
            for (int cx = 0; cx < Math.min(width, oldWidth); cx++) {
                text[cy * width + cx] = oldText[cy * oldWidth + cx];
                fg[cy * width + cx] = oldFg[cy * oldWidth + cx];
                bg[cy * width + cx] = oldBg[cy * oldWidth + cx];
            }
        }
    }

    /**
     * Clamps each canvas side to 256..8192 and reapplies the current scale; returns true only when
     * the column or row count changed, so a canvas change that rounds to the same grid reports
     * false.
     */
    public boolean resizeCanvas(int width, int height) {
        this.canvasWidth = Math.max(256, Math.min(8192, width));
        this.canvasHeight = Math.max(256, Math.min(8192, height));
        int oldWidth = this.width;
        int oldHeight = this.height;
        resize(this.scale);
        return oldWidth != this.width || oldHeight != this.height;
    }

    public void write(String value, String fore, String back) {
        // When fore is given, fore and back must match value in length and hold hex digits; when
        // fore is null every character uses the current colours.
        if (fore != null && (fore.length() != value.length() || back.length() != value.length()))
            throw new IllegalArgumentException("Arguments must be the same length");
        if (value.length() > 16384) throw new IllegalArgumentException("Write is too large (max 16384 characters)");
        if (fore != null) for (int i = 0; i < value.length(); i++)
            if (Character.digit(fore.charAt(i), 16) < 0 || Character.digit(back.charAt(i), 16) < 0)
                throw new IllegalArgumentException("Invalid blit colour");
        for (int i = 0; i < value.length(); i++) {
            int cx = x + i;
            // Characters falling outside the grid are skipped but still advance the cursor.
            if (cx < 1 || cx > width || y < 1 || y > height) continue;
            int index = (y - 1) * width + cx - 1;
            text[index] = value.charAt(i);
            fg[index] = (byte) (fore == null ? foreground : Character.digit(fore.charAt(i), 16));
            bg[index] = (byte) (back == null ? background : Character.digit(back.charAt(i), 16));
        }
        // The cursor moves by the whole string length, summed in long and clamped to plus or minus
        // one million so repeated writes cannot overflow the int.
        x = (int) Math.max(-1000000, Math.min(1000000, (long) x + value.length()));
    }

    /**
     * Row cy takes old row cy + lines, so a positive count moves text up and a negative one down,
     * and rows with no source stay blank; for example lines = 2 on 14 rows fills rows 0 to 11 from
     * old rows 2 to 13 and blanks rows 12 and 13. The long sum keeps extreme counts from wrapping.
     */
    public void scroll(int lines) {
        char[] oldText = text.clone();
        byte[] oldFg = fg.clone(), oldBg = bg.clone();
        clear();
        for (int cy = 0; cy < height; cy++) {
            long from = cy + (long) lines;
            if (from < 0 || from >= height) continue;
            System.arraycopy(oldText, (int) from * width, text, cy * width, width);
            System.arraycopy(oldFg, (int) from * width, fg, cy * width, width);
            System.arraycopy(oldBg, (int) from * width, bg, cy * width, width);
        }
    }

    /**
     * Maps a one-bit mask to its palette index: 0x0001 gives 0, 0x0100 gives 8 and 0x8000 gives
     * 15, while zero, negatives, values above 0x8000 and masks with several bits throw.
     */
    public static int colour(int mask) {
        if (mask < 1 || mask > 0x8000 || Integer.bitCount(mask) != 1)
            throw new IllegalArgumentException("Expected one colour bit");
        return Integer.numberOfTrailingZeros(mask);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("canvasWidth", canvasWidth);
        t.putInt("canvasHeight", canvasHeight);
        t.putDouble("scale", scale);
        t.putInt("x", x);
        t.putInt("y", y);
        t.putInt("foreground", foreground);
        t.putInt("background", background);
        t.putBoolean("blink", blink);
        // Each char is stored as two bytes, high byte first, so the full 16-bit value survives in
        // a byte array.
        byte[] chars = new byte[text.length * 2];
        for (int i = 0; i < text.length; i++) {
            chars[i * 2] = (byte) (text[i] >>> 8);
            chars[i * 2 + 1] = (byte) text[i];
        }
        t.putByteArray("chars", chars);
        t.putByteArray("fg", fg.clone());
        t.putByteArray("bg", bg.clone());
        t.putIntArray("palette", palette.clone());
        return t;
    }

    public void load(CompoundTag t) {
        // Absent or out-of-range values are clamped into the ranges resizeCanvas and resize
        // accept; the scale is rounded to the nearest 0.5 and a non-finite one becomes 1, so
        // resize cannot throw here.
        canvasWidth = Math.max(256, Math.min(8192, t.getInt("canvasWidth")));
        canvasHeight = Math.max(256, Math.min(8192, t.getInt("canvasHeight")));
        double s = t.getDouble("scale");
        resize(Double.isFinite(s) ? Math.max(0.5, Math.min(5, Math.round(s * 2) / 2D)) : 1);
        x = t.getInt("x");
        y = t.getInt("y");
        foreground = Math.max(0, Math.min(15, t.getInt("foreground")));
        background = Math.max(0, Math.min(15, t.getInt("background")));
        blink = t.getBoolean("blink");
        String legacy = t.getString("text");
        byte[] chars = t.getByteArray("chars"), f = t.getByteArray("fg"), b = t.getByteArray("bg");
        int[] colors = t.getIntArray("palette");
        // Stored cells are taken only when their lengths match the grid just computed; otherwise
        // the content kept by resize stays.
        if (f.length == text.length && b.length == text.length) {
            if (chars.length == text.length * 2) {
                for (int i = 0; i < text.length; i++)
                    text[i] = (char) ((chars[i * 2] & 255) << 8 | chars[i * 2 + 1] & 255);
                fg = f;
                bg = b;
            } else if (legacy.length() == text.length) {
                // older data kept the characters as a plain string
                text = legacy.toCharArray();
                fg = f;
                bg = b;
            }
        }
        // The stored palette replaces the current one only when it has exactly 16 entries.
        if (colors.length == 16) palette = colors;
    }
}
