// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.nbt;

public interface TagType<T extends Tag> {
    String getName();

    String getPrettyName();

    static TagType<?> of(int id) {
        // An unknown id yields a new Simple named UNKNOWN_ plus the id for both names, whereas the
        // game names that type INVALID[id].
        return id >= 0 && id < Simple.TYPES.length ? Simple.TYPES[id] : new Simple<>("UNKNOWN_" + id, "UNKNOWN_" + id);
    }

    record Simple<T extends Tag>(String getName, String getPrettyName) implements TagType<T> {
        private static final Simple<?>[] TYPES = {
            new Simple<>("END", "TAG_End"), new Simple<>("BYTE", "TAG_Byte"), new Simple<>("SHORT", "TAG_Short"),
            new Simple<>("INT", "TAG_Int"), new Simple<>("LONG", "TAG_Long"), new Simple<>("FLOAT", "TAG_Float"),
            new Simple<>("DOUBLE", "TAG_Double"), new Simple<>("BYTE[]", "TAG_Byte_Array"), new Simple<>("STRING", "TAG_String"),
            new Simple<>("LIST", "TAG_List"), new Simple<>("COMPOUND", "TAG_Compound"), new Simple<>("INT[]", "TAG_Int_Array"),
            new Simple<>("LONG[]", "TAG_Long_Array")
        };
    }
}
