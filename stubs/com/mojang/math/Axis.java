// Stand-in for Minecraft's client (math) (not the real code): only what this mod uses.
package com.mojang.math;

public class Axis {
}
