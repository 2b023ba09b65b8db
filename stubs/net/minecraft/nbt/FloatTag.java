// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    public FloatTag(float data) {
        this.data = data;
    }

    /**
     * A new tag comes from each call, with no value equality here, while the game's FloatTag
     * compares tags by value.
     */
    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public long getAsLong() {
        return (long) Math.floor(data);
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(data);
    }

    @Override
    public short getAsShort() {
        return (short) ((int) Math.floor(data) & 65535);
    }

    @Override
    public byte getAsByte() {
        return (byte) ((int) Math.floor(data) & 255);
    }

    @Override
    public double getAsDouble() {
        return (double) data;
    }

    @Override
    public float getAsFloat() {
        return data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
