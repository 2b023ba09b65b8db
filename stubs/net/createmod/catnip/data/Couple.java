// Stand-in for Create's Catnip library (not the real code): only what this mod uses.
package net.createmod.catnip.data;

/** Two values of one type. */
public record Couple<T>(T getFirst, T getSecond) {
    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }
}
