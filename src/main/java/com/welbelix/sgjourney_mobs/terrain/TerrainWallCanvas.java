/*
 * Holds a grid of 256-by-256 opaque ARGB tiles that callers paint in two ways: from a row-major
 * hex string of RGB pixels covering any in-bounds region, or from a list of filled rectangles that
 * rebuilds one whole tile. Tiles stay null until first painted. Every write stores a new Tile
 * carrying the next value of a per-canvas revision counter. Each canvas also takes a process-wide
 * generation number, so revisions from different canvases can be told apart.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

final class TerrainWallCanvas {
    static final int SIZE = 256;
    static final int BACKGROUND = 0xFF0B0B14;

    record Tile(long revision, int[] pixels) {}

    private static final AtomicLong NEXT_GENERATION = new AtomicLong();

    final Tile[] tiles;
    final int columns;
    final int rows;

    /**
     * Drawn from a counter shared by all canvases, so each canvas gets a distinct generation and
     * the first one created gets 1.
     */
    final long generation = NEXT_GENERATION.incrementAndGet();

    /**
     * One counter for all tiles of this canvas, pre-incremented on each store, so the first stored
     * tile gets revision 1 and a later write always carries a higher revision than any earlier
     * one.
     */
    private long revision;

    TerrainWallCanvas(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        tiles = new Tile[columns * rows];
    }

    void drawPixels(int x, int y, int width, int height, String hex) {
        int area = width * height;
        if (x < 0
                || y < 0
                || width < 1
                || height < 1
                || x + width > columns * SIZE
                || y + height > rows * SIZE
                || area > 512 * 512
                || hex.length() != area * 6) {
            throw new IllegalArgumentException("Expected up to 262144 RGB pixels inside the wall");
        }
        int[] image = new int[area];
        for (int pixel = 0; pixel < area; pixel++) {
            // Alpha is forced to opaque; the string carries only six digits per pixel.
            image[pixel] = 0xFF000000 | readHex(hex, pixel * 6, 6);
        }
        // Only tiles that overlap the region are visited; for example x=200 and width=100 cover
        // columns 200..299, so tileX runs from 0 to 1.
        for (int tileY = y / SIZE; tileY <= (y + height - 1) / SIZE; tileY++) {
            for (int tileX = x / SIZE; tileX <= (x + width - 1) / SIZE; tileX++) {
                int index = tileY * columns + tileX;
                // The stored array is cloned rather than patched in place, so a Tile already
                // handed out keeps its old pixels.
                int[] next = tiles[index] == null ? blankTile() : tiles[index].pixels().clone();
                // Clips the region to this tile; with x=200, width=100, tile 1 gets left=256 and
                // right=300, and tile 0 gets 200..256.
                int left = Math.max(x, tileX * SIZE);
                int top = Math.max(y, tileY * SIZE);
                int right = Math.min(x + width, (tileX + 1) * SIZE);
                int bottom = Math.min(y + height, (tileY + 1) * SIZE);
                for (int row = top; row < bottom; row++) {
                    // The source offset is the row within the image plus the clipped left edge
                    // relative to x; the destination is the same spot in tile-local coordinates.
                    System.arraycopy(
                            image,
                            (row - y) * width + left - x,
                            next,
                            (row - tileY * SIZE) * SIZE + left - tileX * SIZE,
                            right - left);
                }
                tiles[index] = new Tile(++revision, next);
            }
        }
    }

    /**
     * Each rectangle is 14 hex digits: two each for x, y, width-1 and height-1, then six for RGB.
     * The tile is rebuilt from background, so later rectangles overwrite earlier ones and an empty
     * string yields a blank tile.
     */
    void drawTile(int tileX, int tileY, String rectangles) {
        if (tileX < 0
                || tileX >= columns
                || tileY < 0
                || tileY >= rows
                || rectangles.length() % 14 != 0
                || rectangles.length() > SIZE * SIZE * 14) {
            throw new IllegalArgumentException("Invalid wall tile or rectangle data");
        }
        int[] pixels = blankTile();
        for (int cursor = 0; cursor < rectangles.length(); cursor += 14) {
            int x = readHex(rectangles, cursor, 2);
            int y = readHex(rectangles, cursor + 2, 2);
            int width = readHex(rectangles, cursor + 4, 2) + 1;
            int height = readHex(rectangles, cursor + 6, 2) + 1;
            int rgb = readHex(rectangles, cursor + 8, 6);
            // Width and height are stored minus one, so each can reach 256 and x+width can reach
            // 511, which this check rejects beyond the tile edge.
            if (x + width > SIZE || y + height > SIZE) {
                throw new IllegalArgumentException("Rectangle outside wall tile");
            }
            int color = 0xFF000000 | rgb;
            for (int row = y; row < y + height; row++) {
                Arrays.fill(pixels, row * SIZE + x, row * SIZE + x + width, color);
            }
        }
        tiles[tileY * columns + tileX] = new Tile(++revision, pixels);
    }

    private static int[] blankTile() {
        int[] pixels = new int[SIZE * SIZE];
        Arrays.fill(pixels, BACKGROUND);
        return pixels;
    }

    /**
     * Reads the digits most-significant first and accepts either letter case; the callers' length
     * checks keep the index inside the string.
     */
    private static int readHex(String value, int start, int length) {
        int result = 0;
        for (int index = start; index < start + length; index++) {
            int digit = Character.digit(value.charAt(index), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid RGB or rectangle hex");
            }
            result = (result << 4) | digit;
        }
        return result;
    }
}
