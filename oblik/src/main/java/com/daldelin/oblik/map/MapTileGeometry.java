package com.daldelin.oblik.map;

/** Pure tile-grid math. */
public final class MapTileGeometry {
    private MapTileGeometry() {}

    /** Pixel Y-origin for tile row {@code row} at zoom step {@code step} of a {@code tileSize} tile. */
    public static int originY(int row, int tileSize, int step) {
        // Example: row 4, tileSize 256, step 2 gives (4+1)*256 = 1280.
        return (row + step - 1) * tileSize;
    }

    /** The coarse-grid row containing pixel {@code pixelY} at zoom step {@code step}. */
    public static int firstRow(double pixelY, int tileSize, int step) {
        // Floor division keeps rows aligned to multiples of step for negative pixels too; for
        // example, pixelY -10, size 256, step 1 gives row -1.
        return (int) Math.floor((pixelY / tileSize - (step - 1)) / step) * step;
    }
}
