// Stand-in for Create's Catnip library (not the real code): only what this mod uses.
package net.createmod.catnip.data;

/** Two values of one type. */
public class Couple<T> extends Pair<T, T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public Couple<T> swap() {
        return new Couple<>(second, first);
    }
}
