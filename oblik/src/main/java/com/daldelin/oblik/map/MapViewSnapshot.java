package com.daldelin.oblik.map;

/**
 * Fixed view projection: captures a copy of the projection matrix and the
 * resulting {@code viewX/Y} once, so every point projected through this
 * snapshot uses the same pose.
 */
public final class MapViewSnapshot {

    public final double scale;
    public final double viewX;
    public final double viewY;
    private final double[] projection;

    public MapViewSnapshot(double zoom, double offsetX, double offsetY,
                           double centerX, double centerY, double centerZ,
                           double[] projection) {
        // The matrix is cloned so later changes to the caller's array cannot shift this snapshot.
        this.projection = projection == null ? null : projection.clone();
        // Each zoom unit doubles the scale; for example, zoom 1 gives 2.0 and zoom -1 gives 0.5.
        this.scale  = Math.pow(2.0, zoom);
        double[] center = worldToPixel(centerX, centerY, centerZ);
        this.viewX  = center[0] - offsetX / this.scale;
        this.viewY  = center[1] - offsetY / this.scale;
    }

    public double[] worldToPixel(double x, double y, double z) {
        double[] m = projection;
        // With no projection, points map straight to (x, z), a top-down view.
        if (m == null) return new double[]{x, z};
        return new double[]{
                m[0] * x + m[1] * y + m[2] * z,
                -(m[3] * x + m[4] * y + m[5] * z)
        };
    }
}
