/*
 * Defines the wire format of the client's mod report: a list of id and version string pairs sent
 * under server_utilities:mod_list. STREAM_CODEC wraps the per-entry codec in ByteBufCodecs.list(),
 * so each entry is written and read in list order, id first and then version.
 */
package com.valtevio.server_utilities.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ModListPayload(List<ModEntry> mods) implements CustomPacketPayload {

    public static final Type<ModListPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("server_utilities", "mod_list")
    );

    /**
     * The list codec writes the element count before the entries, and decoding reads them back in
     * the same order.
     */
    public static final StreamCodec<ByteBuf, ModListPayload> STREAM_CODEC =
            StreamCodec.composite(ModEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), ModListPayload::mods, ModListPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record ModEntry(String id, String version) {
        /**
         * Field order must be the same on both sides: id, then version.
         */
        public static final StreamCodec<ByteBuf, ModEntry> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, ModEntry::id,
                        ByteBufCodecs.STRING_UTF8, ModEntry::version,
                        ModEntry::new
                );
    }
}
