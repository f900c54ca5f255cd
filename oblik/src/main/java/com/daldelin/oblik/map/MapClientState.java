/*
 * Holds the client's map state in static fields that are read and written from more than one
 * thread: world and map names, the world-to-pixel projection, admin flags and acknowledgements,
 * the icon list, region areas, marker sets, and time and weather. Most fields are volatile, or are
 * concurrent collections, so a value written by the fetcher's scheduler thread is seen by other
 * threads. worldToPixel applies the current projection to a world position.
 */
package com.daldelin.oblik.map;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapClientState {
    /**
     * MapDataFetcher sends this name with its marker, update and tile requests.
     */
    public static volatile String worldName = "ivent_east_3";
    public static volatile String mapName = "flat";
    // World-to-pixel projection: px = a0*wX+a1*wY+a2*wZ, pz = -(a3*wX+a4*wY+a5*wZ); (wX, wZ) passes through when null.
    public static volatile double[] worldToMap = null;

    // Default camera target.
    public static volatile double worldCenterX = 0.0, worldCenterY = 64.0, worldCenterZ = 0.0;
    public static volatile int    mapBackgroundArgb = 0xFFE3C497;  // warm parchment
    /**
     * MapDataFetcher checks this flag every 500 ms and sends the marker request once after it
     * becomes true.
     */
    public static volatile boolean configLoaded = false;
    public static volatile boolean centerComputed = false;

    // Whether the local player may use the admin editor.
    public static volatile boolean isAdmin = false;

    // Icon ids and labels advertised by the server.
    public static final List<IconEntry> availableIcons = new CopyOnWriteArrayList<>();
    public static final class IconEntry { public final String id; public final String label; public IconEntry(String id, String label) { this.id = id; this.label = label; } }

    /**
     * This stays null until the first acknowledgement is stored.
     */
    public static volatile AdminAck lastAdminAck = null;
    public static final class AdminAck {
        public final boolean ok; public final String err; public final String newMarkerId; public final long timestampMs;
        public AdminAck(boolean ok, String err, String newId, long ts) { this.ok = ok; this.err = err; this.newMarkerId = newId; this.timestampMs = ts; }
    }

    // Whether region areas are shown; off by default.
    public static volatile boolean showAreas = false;

    public static final class Area {
        public final String id, label, desc;
        /**
         * The xs and zs arrays are parallel polygon vertex lists, in the form
         * MapAreaGeometry.triangulate takes. The constructor keeps the array references it is
         * given, so a later change to those arrays shows up in the area.
         */
        public final double[] xs, zs; public final int fillColor, lineColor, lineWeight; public final double fillOpacity, lineOpacity; public final double topY;
        public Area(String id,String label,String desc,double[] xs,double[] zs,int fillColor,int lineColor,int lineWeight,double fillOpacity,double lineOpacity,double topY){this.id=id;this.label=label;this.desc=desc;this.xs=xs;this.zs=zs;this.fillColor=fillColor;this.lineColor=lineColor;this.lineWeight=lineWeight;this.fillOpacity=fillOpacity;this.lineOpacity=lineOpacity;this.topY=topY;}
    }
    // setId -> region areas.
    public static final Map<String, List<Area>> areas = new ConcurrentHashMap<>();

    public static final Map<String, MarkerSet> sets = new ConcurrentHashMap<>();
    public static volatile int     serverTimeTicks = 0;   // 0..23999, 6000=noon
    public static volatile boolean hasStorm        = false;
    public static volatile boolean isThundering    = false;

    public static class MarkerSet {
        public final String id, label;
        /**
         * Markers keep insertion order, but unlike the maps that hold the sets and areas, this map
         * is not a concurrent one.
         */
        public final Map<String, Marker> markers = new LinkedHashMap<>();
        public MarkerSet(String id, String label) { this.id = id; this.label = label; }
    }

    public static class Marker {
        public final String id, label, icon, desc;
        public final boolean markup;
        public final double x, y, z;
        public final int dim;
        // Creation time in ms; 0 = unknown.
        public final long createdMs;
        public Marker(String id,String label,String icon,String desc,boolean markup,double x,double y,double z,int dim,long createdMs){this.id=id;this.label=label;this.icon=icon;this.desc=desc;this.markup=markup;this.x=x;this.y=y;this.z=z;this.dim=dim;this.createdMs=createdMs;}
        public Marker(String id,String label,String icon,String desc,boolean markup,double x,double y,double z,int dim){this(id,label,icon,desc,markup,x,y,z,dim,0L);}
    }

    public static double[] worldToPixel(double wx, double wy, double wz) {
        // The volatile projection is read once into a local variable, so a replacement made during
        // the call cannot mix two matrices. With a null projection, (10, 64, -5) maps to (10, -5).
        // With {1,0,0,0,0,1}, it maps to (10, 5) because the second coordinate is negated.
        double[] m = worldToMap;
        if (m == null) return new double[]{ wx, wz };
        return new double[]{
            m[0]*wx + m[1]*wy + m[2]*wz,
            -(m[3]*wx + m[4]*wy + m[5]*wz)
        };
    }
}
