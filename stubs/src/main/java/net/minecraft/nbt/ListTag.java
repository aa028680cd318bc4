// Stand-in for Minecraft NBT: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override public byte getId() { return TAG_LIST; }
    public byte getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    /**
     * Does no type check, unlike vanilla, which refuses a tag whose type differs from the list's.
     */
    @Override public Tag set(int i, Tag tag) { return list.set(i, tag); }

    @Override
    public void add(int i, Tag tag) {
        if (type == TAG_END) type = tag.getId();
        else if (type != tag.getId()) throw new IllegalArgumentException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(i, tag);
    }

    /**
     * The element type stays set after the last tag goes; vanilla resets it so another type can be
     * added.
     */
    @Override public Tag remove(int i) { return list.remove(i); }

    public CompoundTag getCompound(int i) { return i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public double getDouble(int i) { return i < size() && get(i) instanceof NumericTag n ? n.getAsDouble() : 0.0; }
    public float getFloat(int i) { return i < size() && get(i) instanceof NumericTag n ? n.getAsFloat() : 0.0f; }
    public String getString(int i) { return i < size() ? get(i).getAsString() : ""; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    static ListTag read(DataInput in, int depth) throws IOException {
        byte type = in.readByte();
        int n = in.readInt();
        ListTag tag = new ListTag();
        for (int i = 0; i < n; i++) tag.add(Tag.read(type, in, depth + 1));
        return tag;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }
}
