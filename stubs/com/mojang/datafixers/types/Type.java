// Stand-in for Mojang's libraries shipped with Minecraft (not the real code): only what this mod uses.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
