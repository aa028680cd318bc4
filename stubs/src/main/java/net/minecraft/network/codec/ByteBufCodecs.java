// Stand-in for Minecraft's ByteBufCodecs: VarInt-prefixed UTF-8 strings and VarInt-counted lists on a netty buffer.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
    private static final int MAX_STRING_BYTES = 32767 * 3;

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buf) {
            int length = readVarInt(buf);
            if (length < 0 || length > MAX_STRING_BYTES || length > buf.readableBytes())
                throw new IllegalArgumentException("Bad string length " + length);
            // Only the byte length is checked; vanilla also rejects a decoded string longer than
            // 32767 chars.
            String s = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
            buf.skipBytes(length);
            return s;
        }

        @Override
        public void encode(ByteBuf buf, String value) {
            // Sets no length limit; vanilla throws on encoding a string longer than 32767 chars.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    };

    private ByteBufCodecs() {}

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buf) {
                int n = readVarInt(buf);
                if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("Bad list size " + n);
                List<V> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(element.decode(buf));
                return out;
            }

            @Override
            public void encode(B buf, List<V> list) {
                writeVarInt(buf, list.size());
                for (V v : list) element.encode(buf, v);
            }
        };
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }
}
