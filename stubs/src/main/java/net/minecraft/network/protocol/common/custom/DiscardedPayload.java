// Stand-in for Minecraft's DiscardedPayload: a payload on a channel nobody registered, kept only by its id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public record DiscardedPayload(ResourceLocation id) implements CustomPacketPayload {
    @Override public Type<DiscardedPayload> type() { return new Type<>(id); }
}
