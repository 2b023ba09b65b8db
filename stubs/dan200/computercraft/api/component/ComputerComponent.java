// Stand-in for CC:Tweaked (not the real code): only what this mod uses.
package dan200.computercraft.api.component;

public final class ComputerComponent<T> {
    private final String id;

    private ComputerComponent(String id) {
        this.id = id;
    }

    public static <T> ComputerComponent<T> create(String namespace, String id) {
        return new ComputerComponent<>(namespace + ":" + id);
    }

    @Override
    public String toString() {
        return id;
    }
}
