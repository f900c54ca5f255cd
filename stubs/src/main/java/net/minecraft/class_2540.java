// Stand-in for Minecraft 1.21.1 (network.PacketByteBuf): the bytes of a packet, kept in a Netty buffer.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class class_2540 { // network.PacketByteBuf
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) { this.parent = parent; }

    public int readableBytes() { return parent.readableBytes(); }

    /** readBytes */
    public class_2540 method_52979(byte[] dst) { parent.readBytes(dst); return this; }

    /** writeBytes */
    public class_2540 method_52983(byte[] src) { parent.writeBytes(src); return this; }

    public boolean readBoolean() { return parent.readBoolean(); }
    public class_2540 writeBoolean(boolean value) { parent.writeBoolean(value); return this; }

    /** writeString: a VarInt byte length, then UTF-8. */
    public class_2540 method_10814(String s) {
        // Any length is written here; Minecraft throws an EncoderException for strings over 32767
        // characters.
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int v = b.length;
        while ((v & ~0x7F) != 0) { parent.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        parent.writeByte(v);
        parent.writeBytes(b);
        return this;
    }

    /** readString */
    public String method_19772() {
        int len = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = parent.readByte();
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            if (shift > 28) throw new IllegalArgumentException("VarInt too big");
        }
        // This throws IllegalArgumentException where Minecraft throws a DecoderException, and it
        // never checks the decoded character count against 32767.
        if (len > 32767 * 3 || len > parent.readableBytes()) throw new IllegalArgumentException("String too long: " + len);
        byte[] b = new byte[len];
        parent.readBytes(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public byte[] toByteArray() {
        byte[] out = new byte[parent.readableBytes()];
        parent.getBytes(parent.readerIndex(), out);
        return out;
    }

    public static class_2540 of(byte[] bytes) { return new class_2540(Unpooled.wrappedBuffer(bytes)); }
}
