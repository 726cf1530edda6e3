/*
 * Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with separate reader and writer
 * indexes, and the variable-length ints the network codecs write (7 bits a byte, the high bit set
 * while more bytes follow).
 */
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    /**
     * This stub owns its byte array, starting at 16 bytes; Minecraft's FriendlyByteBuf instead
     * wraps a Netty ByteBuf given to its constructor.
     */
    private byte[] bytes = new byte[16];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        }
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    public int readerIndex() {
        return readerIndex;
    }

    public FriendlyByteBuf readerIndex(int readerIndex) {
        if (readerIndex < 0 || readerIndex > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex: " + readerIndex + " (expected: 0 <= readerIndex <= " + writerIndex + ")");
        }
        this.readerIndex = readerIndex;
        return this;
    }

    public int writerIndex() {
        return writerIndex;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }
}
