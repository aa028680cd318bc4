// Stand-in for Minecraft NBT: the numeric tags (byte, short, int, long, float, double).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
    public int getAsInt() { return getAsNumber().intValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    @Override public Tag copy() { return this; }
    /**
     * Prints the bare number, e.g. 3; vanilla SNBT adds a type suffix such as 3b, 3s, 3L, 1.5f or
     * 1.5d.
     */
    @Override public String toString() { return getAsNumber().toString(); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber()); }
    @Override public int hashCode() { return getAsNumber().hashCode(); }

    static final class ShortTag extends NumericTag {
        private final short value;
        ShortTag(short value) { this.value = value; }
        @Override public Number getAsNumber() { return value; }
        @Override public byte getId() { return TAG_SHORT; }
        @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    }

    static final class LongTag extends NumericTag {
        private final long value;
        LongTag(long value) { this.value = value; }
        @Override public Number getAsNumber() { return value; }
        @Override public byte getId() { return TAG_LONG; }
        @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
    }
}
