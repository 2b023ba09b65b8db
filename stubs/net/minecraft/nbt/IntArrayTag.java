// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<Integer> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public byte getElementType() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) output.writeInt(v);
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override
    public void add(int index, IntTag tag) {
        int[] grown = new int[data.length + 1];
        System.arraycopy(data, 0, grown, 0, index);
        grown[index] = tag.getAsInt();
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        data = grown;
    }

    @Override
    public IntTag remove(int index) {
        int old = data[index];
        int[] shrunk = new int[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return IntTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[index] = n.getAsInt();
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(index, IntTag.valueOf(n.getAsInt()));
        return true;
    }

    @Override
    public void clear() {
        data = new int[0];
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) sb.append(i == 0 ? "" : ",").append(data[i]).append("");
        return sb.append(']').toString();
    }
}
