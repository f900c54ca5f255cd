// Stand-in for Minecraft 1.21.1 (client.render.RenderLayer): a named layer with its setup and clear actions; nothing is drawn.
package net.minecraft;

public class class_1921 { // client.render.RenderLayer
    private final String name;
    private final Runnable startAction;
    private final Runnable endAction;

    /**
     * Keeps only the name and the two actions, while Minecraft also uses the format, mode, buffer
     * size and flags to build and draw buffers.
     */
    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
                      boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        this.name = name;
        this.startAction = startAction;
        this.endAction = endAction;
    }

    private class_1921(String name) { this(name, class_290.field_1580, class_293.class_5596.field_27382, 1536, false, false, () -> { }, () -> { }); }

    public static class_1921 method_23578(class_2960 texture) { return new class_1921("entity_cutout_no_cull " + texture); }
    public static class_1921 method_23580(class_2960 texture) { return new class_1921("entity_translucent " + texture); }
    public static class_1921 method_51785() { return new class_1921("gui_overlay"); }

    /** startDrawing */
    public void method_23516() { startAction.run(); }
    /** endDrawing */
    public void method_23518() { endAction.run(); }

    @Override public String toString() { return name; }
}
