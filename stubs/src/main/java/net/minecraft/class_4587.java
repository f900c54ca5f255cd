// Stand-in for Minecraft 1.21.1 (client.util.math.MatrixStack): a stack of JOML matrices.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 { // client.util.math.MatrixStack
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.add(new class_4665(new Matrix4f(), new Matrix3f())); }

    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }
    public void method_46416(float x, float y, float z) { stack.getLast().positionMatrix.translate(x, y, z); }

    public void method_22905(float x, float y, float z) {
        class_4665 e = stack.getLast();
        e.positionMatrix.scale(x, y, z);
        // Unlike Minecraft, which leaves the normal matrix unchanged on uniform positive scaling,
        // this scales it by the inverse factors, skipping that when any factor is zero.
        if (x != 0 && y != 0 && z != 0) e.normalMatrix.scale(1 / x, 1 / y, 1 / z);
    }

    public void method_22907(Quaternionf q) {
        class_4665 e = stack.getLast();
        e.positionMatrix.rotate(q);
        e.normalMatrix.rotate(q);
    }

    public void method_22903() {
        class_4665 e = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(e.positionMatrix), new Matrix3f(e.normalMatrix)));
    }

    public void method_22909() { stack.removeLast(); }
    public class_4665 method_23760() { return stack.getLast(); }

    public static final class class_4665 { // MatrixStack.Entry
        final Matrix4f positionMatrix;
        final Matrix3f normalMatrix;

        class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.positionMatrix = positionMatrix;
            this.normalMatrix = normalMatrix;
        }

        public Matrix4f method_23761() { return positionMatrix; }
        public Matrix3f method_23762() { return normalMatrix; }
    }
}
