// Stand-in for Minecraft NBT: the read-size budget of an NBT read.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public long quota() { return quota; }
}
