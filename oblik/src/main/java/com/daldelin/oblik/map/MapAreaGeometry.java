/*
 * Splits a polygon, given as parallel x and z arrays, into triangles returned as a flat array of
 * three x,z pairs each. The polygon is cut into horizontal bands between the sorted z values of
 * its vertices and edge crossings. The edges that cross each band's middle are sorted by x and
 * taken in pairs, and each pair's span is filled with two triangles.
 */
package com.daldelin.oblik.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class MapAreaGeometry {
    private MapAreaGeometry() {}

    public static double[] triangulate(double[] xs, double[] zs) {
        if (xs.length != zs.length || xs.length < 3) return new double[0];
        int n = xs.length;
        List<Double> levels=new ArrayList<>();
        // Fewer than three points, arrays of different lengths, or any non-finite coordinate give
        // an empty array.
        for(int i=0;i<n;i++){ if(!Double.isFinite(xs[i])||!Double.isFinite(zs[i])) return new double[0]; levels.add(zs[i]); }
        // Adds the z of every proper crossing between two non-adjacent edges, so no band contains
        // a crossing and the x order of edges stays fixed within a band.
        for(int i=0;i<n;i++){int ii=(i+1)%n;double ax=xs[ii]-xs[i],az=zs[ii]-zs[i];for(int j=i+2;j<n;j++){int jj=(j+1)%n;if(jj==i)continue;double bx=xs[jj]-xs[j],bz=zs[jj]-zs[j],den=ax*bz-az*bx;if(den==0)continue;double cx=xs[j]-xs[i],cz=zs[j]-zs[i],ta=(cx*bz-cz*bx)/den,tb=(cx*az-cz*ax)/den;if(ta>0&&ta<1&&tb>0&&tb<1)levels.add(zs[i]+ta*az);}}
        levels.sort(Double::compare);
        List<Double> result=new ArrayList<>();
        // Equal neighbouring levels give empty bands and are skipped, and only edges straddling
        // the middle z are used, so edgeX never divides by a zero z difference for them.
        for(int level=1;level<levels.size();level++){double top=levels.get(level-1),bottom=levels.get(level);if(bottom<=top)continue;double middle=top+(bottom-top)/2;List<Integer> edges=new ArrayList<>();for(int i=0;i<n;i++){int j=(i+1)%n;if((zs[i]>middle)!=(zs[j]>middle))edges.add(i);}edges.sort(Comparator.comparingDouble(edge->edgeX(xs,zs,edge,middle)));for(int i=0;i+1<edges.size();i+=2){int e1=edges.get(i),e2=edges.get(i+1);double x1t=edgeX(xs,zs,e1,top),x1b=edgeX(xs,zs,e1,bottom),x2t=edgeX(xs,zs,e2,top),x2b=edgeX(xs,zs,e2,bottom);triangle(result,x1t,top,x1b,bottom,x2b,bottom);triangle(result,x1t,top,x2b,bottom,x2t,top);}}
        double[] out=new double[result.size()]; for(int i=0;i<out.length;i++)out[i]=result.get(i); return out;
    }

    private static double edgeX(double[] xs, double[] zs, int edge, double z) {
        int next = (edge + 1) % xs.length;
        return xs[edge] + (z - zs[edge]) * (xs[next] - xs[edge]) / (zs[next] - zs[edge]);
    }

    /**
     * Triangles whose doubled signed area is below 1e-12 are dropped as degenerate.
     */
    private static void triangle(List<Double> result, double ax,double ay,double bx,double by,double cx,double cy){double area=(bx-ax)*(cy-ay)-(by-ay)*(cx-ax);if(Math.abs(area)<1e-12)return;result.add(ax);result.add(ay);result.add(bx);result.add(by);result.add(cx);result.add(cy);}
}
