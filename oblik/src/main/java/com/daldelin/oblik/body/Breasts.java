/*
 * Mutable position settings for one player, owned by a BodyData: the constructor is
 * package-private, so outside this package instances come only through BodyData.getBreasts.
 * Setters store values as given, with no clamping to the panel ranges.
 */
package com.daldelin.oblik.body;

/**
 * Положение груди, часть {@link BodyData}. Диапазоны панели: X (расстояние) и
 * Y (высота) −1..1, Z (глубина) −1..0, декольте 0..0.1; как они рисуются — в BodyLayer.
 */
public final class Breasts {

    private float xOffset = 0f;
    private float yOffset = 0f;
    private float zOffset = 0f;
    private float cleavage = 0f;
    private boolean uniboob = false;

    Breasts() {}

    public float getXOffset() { return xOffset; }
    public void setXOffset(float v) { xOffset = v; }

    public float getYOffset() { return yOffset; }
    public void setYOffset(float v) { yOffset = v; }

    public float getZOffset() { return zOffset; }
    public void setZOffset(float v) { zOffset = v; }

    public float getCleavage() { return cleavage; }
    public void setCleavage(float v) { cleavage = v; }

    public boolean isUniboob() { return uniboob; }
    public void setUniboob(boolean v) { uniboob = v; }
}
