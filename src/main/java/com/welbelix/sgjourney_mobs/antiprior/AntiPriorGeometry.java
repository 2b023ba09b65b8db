/*
 * Builds the device's mesh once, at class load, as a fixed list of four-vertex faces that
 * AntiPriorRenderer replays every frame. The static block appends faces into BUILD through quad,
 * then freezes them into PARTS and empties BUILD, so faces added later would never reach PARTS.
 * Faces that carry an LED index get a second, lit pass whose brightness comes from chase and
 * strength for the game tick.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import java.util.ArrayList;
import java.util.List;

public final class AntiPriorGeometry {
    /**
     * vertices holds four vertices of eight floats each: position, texture u and v, then normal;
     * led is -1 on faces that never light.
     */
    public record Part(float[] vertices, int color, int led) { }
    public static final List<Part> PARTS;
    public static final int LED_COUNT = 24;
    /**
     * Declared before the static block so it already exists when the block starts adding faces.
     */
    private static final List<Part> BUILD = new ArrayList<>();
    private static final int SEGMENTS = 64;

    static {
        // Each row is a radius and height; consecutive rows are swept round the vertical axis into
        // a band of SEGMENTS faces, and each band takes the color at its row index, so colors
        // needs one entry fewer than profile.
        double[][] profile = {{0,.012},{.075,.012},{.17,.033},{.215,.055},{.226,.068},{.226,.092},{.207,.112},{.072,.157},{.052,.161},{.052,.166},{0,.166}};
        int[] colors = {0x33383C,0x50565B,0x646C72,0xA5ACB0,0x171B20,0xAAB0B4,0x656E75,0x929A9F,0x343C42,0x8D969C};
        for (int row = 0; row < profile.length - 1; row++)
            for (int i = 0; i < SEGMENTS; i++) {
                double a = i * Math.PI * 2 / SEGMENTS, b = (i + 1) * Math.PI * 2 / SEGMENTS;
                double r0 = profile[row][0], y0 = profile[row][1], r1 = profile[row + 1][0], y1 = profile[row + 1][1];
                double dy = y1 - y0, dr = r1 - r0, n = Math.hypot(dy, dr), mid = (a + b) / 2;
                // The jitter term runs from -5 to 5, giving a multiplier between 0.99 and 1.01;
                // for row 0, segment 0 it is -5, so 0.99.
                int tint = shade(colors[row], 1 + ((i * 37 + row * 13) % 11 - 5) * .002);
                quad(point(r0, y0, a), point(r0, y0, b), point(r1, y1, b), point(r1, y1, a), dy * Math.sin(mid) / n, -dr / n, -dy * Math.cos(mid) / n, tint, -1);
            }
        // Each vent is a lighter arc with a darker, narrower arc laid slightly higher so it draws
        // over the first.
        for (int vent = 0; vent < 6; vent++) {
            double center = vent * Math.PI / 3;
            topArc(.142, .153, center - .31, center + .31, 0x90989C, .001);
            topArc(.144, .151, center - .29, center + .29, 0x11171B, .0015);
        }
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            topArc(.024, .043, angle + .12, angle + .79, 0x30383E, .0006);
            topArc(.026, .041, angle + .17, angle + .74, 0x69747C, .0011);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3, b = (i + 1) * Math.PI / 3;
            // Repeating the third corner turns each face into a triangle from the center, so six
            // of them close the cap just above the top height of .166.
            quad(new double[]{0,.168,0}, point(.017,.168,a), point(.017,.168,b), point(.017,.168,b), 0, 1, 0, 0x444F57, -1);
        }
        for (int i = 0; i < LED_COUNT; i++) {
            double a = i * Math.PI * 2 / LED_COUNT;
            radialDisc(a, .227, .08, .0083, 0x858D92, -1);
            radialDisc(a, .2275, .08, .0056, 0x122939, i);
        }
        for (int side : new int[]{-1, 1}) {
            double z = side * .137;
            topRect(-.017, z - .038, .017, z + .038, 0xB7BDC0, .002);
            topRect(-.0155, z - .0365, .0155, z + .0365, 0xCFD3D2, .0023);
            lettering(side < 0 ? "EM" : "SGC", .012, z + .029, .0022);
            for (int line = 0; line < 7; line++)
                topRect(-.012, z + .01 - line * .005, .011 - line % 3 * .003, z + .0114 - line * .005, 0x5E6568, .003);
        }
        PARTS = List.copyOf(BUILD);
        BUILD.clear();
    }

    private AntiPriorGeometry() { }

    /**
     * Advances one LED every two ticks and wraps; floorMod keeps negative ticks in range. Tick 50
     * gives 25 mod 24 = 1.
     */
    public static int chase(long tick) { return Math.floorMod(tick / 2, LED_COUNT); }

    // The lit LED is brightest, with a fading tail of two LEDs behind it.
    public static int strength(int led, long tick) {
        // At tick 50 the lit LED is 1, so LED 1 gets 255, LED 0 gets 135, LED 23 gets 55 and all
        // others 0.
        int behind = Math.floorMod(chase(tick) - led, LED_COUNT);
        return behind == 0 ? 255 : behind == 1 ? 135 : behind == 2 ? 55 : 0;
    }

    private static int shade(int color, double multiplier) {
        int r = (int) (((color >> 16) & 255) * multiplier), g = (int) (((color >> 8) & 255) * multiplier), b = (int) ((color & 255) * multiplier);
        return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    private static double[] point(double r, double y, double angle) {
        return new double[]{r * Math.sin(angle), y, -r * Math.cos(angle)};
    }

    // Height of the upper surface at the given horizontal position.
    private static double top(double x, double z) {
        double r = Math.hypot(x, z);
        // The pieces follow the top rows of the profile: at r = .207 the last branch gives .157 -
        // .135 / .135 * .045 = .112, the profile's height there.
        return r <= .052 ? .166 : r <= .072 ? .161 - (r - .052) * .2 : .157 - (r - .072) / .135 * .045;
    }

    private static void topRect(double x0, double z0, double x1, double z1, int color, double offset) {
        quad(new double[]{x0, top(x0, z0) + offset, z0}, new double[]{x0, top(x0, z1) + offset, z1}, new double[]{x1, top(x1, z1) + offset, z1}, new double[]{x1, top(x1, z0) + offset, z0}, 0, 1, 0, color, -1);
    }

    private static void topArc(double r0, double r1, double a, double b, int color, double offset) {
        // Splits the arc into ten slices and recomputes each corner's height with top, so the
        // strip follows the sloped surface.
        for (int i = 0; i < 10; i++) {
            double aa = a + (b - a) * i / 10, bb = a + (b - a) * (i + 1) / 10;
            double[] p = point(r0, 0, aa), q = point(r1, 0, aa), r = point(r1, 0, bb), s = point(r0, 0, bb);
            for (double[] v : new double[][]{p, q, r, s}) v[1] = top(v[0], v[2]) + offset;
            quad(p, q, r, s, 0, 1, 0, color, -1);
        }
    }

    private static void radialDisc(double angle, double radius, double y, double size, int color, int led) {
        // n is the outward radial direction and t the horizontal tangent; the disc lies in the
        // plane of t and the vertical, facing outward.
        double nx = Math.sin(angle), nz = -Math.cos(angle), tx = Math.cos(angle), tz = Math.sin(angle);
        double[] center = {radius * nx, y, radius * nz};
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5, b = (i + 1) * Math.PI / 5;
            double[] p = {center[0] + tx * Math.cos(a) * size, y + Math.sin(a) * size, center[2] + tz * Math.cos(a) * size};
            double[] q = {center[0] + tx * Math.cos(b) * size, y + Math.sin(b) * size, center[2] + tz * Math.cos(b) * size};
            quad(center, p, q, q, nx, 0, nz, color, led);
        }
    }

    // Draws text from 3x5 pixel glyphs onto the upper surface.
    private static void lettering(String text, double x, double z, double pixel) {
        // Each glyph string is read row by row as five rows of three; columns step toward -x and
        // rows toward -z from the start point, and each character advances four pixels, leaving a
        // one-pixel gap. Characters without a glyph add only the advance.
        for (char c : text.toCharArray()) {
            String s = switch (c) {
                case 'E' -> "111100110100111";
                case 'S' -> "111100111001111";
                case 'M' -> "101111111101101";
                case 'G' -> "111100101101111";
                case 'C' -> "111100100100111";
                default -> "000000000000000";
            };
            for (int yy = 0; yy < 5; yy++)
                for (int xx = 0; xx < 3; xx++)
                    if (s.charAt(yy * 3 + xx) == '1')
                        topRect(x - (xx + .8) * pixel, z - (yy + .8) * pixel, x - xx * pixel, z - yy * pixel, 0x20282D, .003);
            x -= 4 * pixel;
        }
    }

    // Orders the corners so the face winds toward the given normal.
    private static void quad(double[] a, double[] b, double[] c, double[] d, double nx, double ny, double nz, int color, int led) {
        float[] vertices = new float[32];
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2], vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        // Triple product of the first two edges with the requested normal; its sign tells which
        // way the corners wind.
        double facing = (uy * vz - uz * vy) * nx + (uz * vx - ux * vz) * ny + (ux * vy - uy * vx) * nz;
        // Near zero when a, b and c lie on one line or coincide, so the test retries with the
        // edges to c and d.
        if (Math.abs(facing) < 1.0e-14) {
            ux = c[0] - a[0]; uy = c[1] - a[1]; uz = c[2] - a[2]; vx = d[0] - a[0]; vy = d[1] - a[1]; vz = d[2] - a[2];
            facing = (uy * vz - uz * vy) * nx + (uz * vx - ux * vz) * ny + (ux * vy - uy * vx) * nz;
        }
        double[][] p = facing < 0 ? new double[][]{a, d, c, b} : new double[][]{a, b, c, d};
        for (int i = 0; i < 4; i++) {
            int j = i * 8;
            vertices[j] = (float) p[i][0]; vertices[j + 1] = (float) p[i][1]; vertices[j + 2] = (float) p[i][2];
            vertices[j + 3] = (float) (.5 + p[i][0] * .7); vertices[j + 4] = (float) (Math.abs(ny) > .5 ? .5 + p[i][2] * .7 : .4 + p[i][1] * .6);
            vertices[j + 5] = (float) nx; vertices[j + 6] = (float) ny; vertices[j + 7] = (float) nz;
        }
        BUILD.add(new Part(vertices, color, led));
    }
}
