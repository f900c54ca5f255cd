// Stand-in for Minecraft 1.21.1 (client.render.VertexConsumerProvider).
package net.minecraft;

public interface class_4597 { // client.render.VertexConsumerProvider
    class_4588 getBuffer(class_1921 layer);

    class class_4598 implements class_4597 { // VertexConsumerProvider.Immediate
        /**
         * Drops all vertices and draws nothing, unlike Minecraft's buffers.
         */
        @Override public class_4588 getBuffer(class_1921 layer) { return class_4588.NONE; }
        public void method_22993() { }
    }
}
