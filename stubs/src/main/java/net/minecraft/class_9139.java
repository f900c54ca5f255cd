// Stand-in for Minecraft 1.21.1 (network.codec.PacketCodec).
package net.minecraft;

/**
 * Unlike the game's interface, this one does not extend the decoder and encoder types.
 */
public interface class_9139<B, V> { // network.codec.PacketCodec
    V decode(B buf);
    void encode(B buf, V value);

    /** of(ValueFirstEncoder, PacketDecoder) */
    static <B, V> class_9139<B, V> method_56438(class_9143<B, V> encoder, class_9141<B, V> decoder) {
        return new class_9139<>() {
            @Override public V decode(B buf) { return decoder.decode(buf); }
            @Override public void encode(B buf, V value) { encoder.encode(value, buf); }
        };
    }
}
