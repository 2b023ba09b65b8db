/*
 * Removes the parts of a quad model that fall inside chosen 16 by 16 squares after the model is
 * rotated about the point (0, 58) and shifted. clip first rejects the whole model, then single
 * quads, by bounding box. Each quad that is touched gets its vertices tagged with transformed x
 * and y, is cut against each masked square with half-plane clips that keep only the pieces
 * outside, and the pieces are fanned back into quads. Bounds and the last result are cached per
 * source array by identity, so the same array must keep the same contents.
 */
package com.welbelix.wayfarer.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Cuts the quads of a model away where they overlap the masked 16x16 slots, after rotating
 * the model about y = 58 and offsetting it. Results are cached per source array.
 */
public final class CamouflageClip {
    /**
     * Tolerance used in overlap tests and in deciding whether a strict clip has anything beyond
     * its line.
     */
    private static final double EPS = 1.0E-5;

    /** Last clipped result per source array, reused while the clip parameters stay the same. */
    private record Cached(int mask, double angle, double dx, double dy, float[] result) {}
    /**
     * Holds one entry per source array; a call with a different mask, angle or offset replaces it.
     */
    private final IdentityHashMap<float[], Cached> cache = new IdentityHashMap<>();
    /** Model-space bounds per source array. */
    private record Bounds(double x0, double x1, double y0, double y1) {}
    private final IdentityHashMap<float[], Bounds> bounds = new IdentityHashMap<>();

    public void clear() {
        cache.clear();
        bounds.clear();
    }

    /**
     * Bit s of the mask selects column s % 9 and row s / 9; columns span x from -72 to 72 and rows
     * span y from 0 to 32. For example, slot 13 covers x -8..8 and y 16..32.
     */
    private static boolean overlaps(int mask, double x0, double x1, double y0, double y1) {
        for (int slot = 0; slot < 18; slot++) if ((mask & (1 << slot)) != 0) {
            double left = (slot % 9 - 4 - 0.5) * 16.0;
            double bottom = (slot / 9) * 16.0;
            if (x1 >= left - EPS && x0 <= left + 16.0 + EPS
                    && y1 >= bottom - EPS && y0 <= bottom + 16.0 + EPS) return true;
        }
        return false;
    }

    /**
     * Vertices are 8 floats apart with x and y first, so one x,y pair is read every 8 floats.
     */
    private static Bounds measure(float[] source) {
        double x0 = Double.POSITIVE_INFINITY;
        double x1 = -x0;
        double y0 = x0;
        double y1 = -x0;
        for (int i = 0; i < source.length; i += 8) {
            x0 = Math.min(x0, source[i]);
            x1 = Math.max(x1, source[i]);
            y0 = Math.min(y0, source[i + 1]);
            y1 = Math.max(y1, source[i + 1]);
        }
        return new Bounds(x0, x1, y0, y1);
    }

    public float[] clip(float[] source,int mask,double angle,double dx,double dy){
        // With nothing to cut, the same array comes back and nothing is cached.
        if(source==null||source.length==0||mask==0) return source;
        Cached old = cache.get(source);
        if(old!=null&&old.mask==mask&&old.angle==angle&&old.dx==dx&&old.dy==dy)
            return old.result;

        double rad=Math.toRadians(angle),sin=Math.sin(rad),cos=Math.cos(rad);
        Bounds b = bounds.computeIfAbsent(source, CamouflageClip::measure);
        double cx=(b.x0+b.x1)*0.5, cy=(b.y0+b.y1)*0.5-58.0;
        double hx=(b.x1-b.x0)*0.5, hy=(b.y1-b.y0)*0.5;
        // tx and ty are the centre of the model's box after rotating about y 58 and shifting; ex
        // and ey are the half-sizes of the axis-aligned box enclosing the rotated box.
        double tx=cx*cos-cy*sin+dx, ty=58.0+cx*sin+cy*cos+dy;
        double ex=hx*Math.abs(cos)+hy*Math.abs(sin), ey=hx*Math.abs(sin)+hy*Math.abs(cos);
        // A model whose rotated box misses every masked square is returned unchanged.
        if(!overlaps(mask,tx-ex-EPS,tx+ex+EPS,ty-ey-EPS,ty+ey+EPS)) return source;

        Floats out = new Floats(source.length);
        // Each quad is four vertices of 8 floats, 32 floats in all.
        for(int start=0;start<source.length;start+=32){
            double qx0=Double.POSITIVE_INFINITY,qx1=-qx0,qy0=qx0,qy1=-qx0;
            for(int i=0;i<4;i++){
                double x=source[start+i*8],y=source[start+i*8+1];
                double wx=x*cos-(y-58)*sin+dx, wy=58+x*sin+(y-58)*cos+dy;
                qx0=Math.min(qx0,wx);qx1=Math.max(qx1,wx);qy0=Math.min(qy0,wy);qy1=Math.max(qy1,wy);
            }
            if(!overlaps(mask,qx0,qx1,qy0,qy1)){out.add(source,start,32);continue;}
            List<double[]> original=new ArrayList<>(4);
            for(int i=0;i<4;i++){
                // Slots 8 and 9 hold the transformed x and y that the cuts test; interpolation in
                // half carries the other 8 values along.
                double[] vertex=new double[10];
                for(int k=0;k<8;k++)vertex[k]=source[start+i*8+k];
                vertex[8]=vertex[0]*cos-(vertex[1]-58)*sin+dx;
                vertex[9]=58+vertex[0]*sin+(vertex[1]-58)*cos+dy;
                original.add(vertex);
            }
            List<List<double[]>> pieces=new ArrayList<>();
            pieces.add(original);
            boolean changed=false;
            for(int bit=0;bit<18&&!pieces.isEmpty();bit++)if((mask&(1<<bit))!=0){
                double x0=(bit%9-4-0.5)*16, x1=x0+16, y0=(bit/9)*16, y1=y0+16;
                List<List<double[]>> next=new ArrayList<>();
                for(List<double[]> poly:pieces){
                    double minX=Double.POSITIVE_INFINITY,maxX=-minX,minY=minX,maxY=-minX;
                    for(double[] v:poly){minX=Math.min(minX,v[8]);maxX=Math.max(maxX,v[8]);minY=Math.min(minY,v[9]);maxY=Math.max(maxY,v[9]);}
                    if(maxX<x0-EPS||minX>x1+EPS||maxY<y0-EPS||minY>y1+EPS){next.add(poly);continue;}
                    changed=true;
                    // Each pair of calls saves the piece beyond one edge of the square and carries
                    // the rest inward; what remains after the last edge lies inside the square and
                    // is dropped.
                    add(next,half(poly,8,x0,false,true));poly=half(poly,8,x0,true,false);
                    add(next,half(poly,8,x1,true,true));poly=half(poly,8,x1,false,false);
                    add(next,half(poly,9,y0,false,true));poly=half(poly,9,y0,true,false);
                    add(next,half(poly,9,y1,true,true));
                }
                pieces=next;
            }
            // A quad whose pieces never reached any square's box is copied unchanged.
            if(!changed){out.add(source,start,32);continue;}
            // Each remaining polygon is fanned into triangles, written as quads with a repeated last vertex.
            for(List<double[]> poly:pieces)for(int i=1;i+1<poly.size();i++){
                // For example, a pentagon gives three such quads; only the first 8 values of each
                // vertex are written.
                out.vertex(poly.get(0));out.vertex(poly.get(i));out.vertex(poly.get(i+1));out.vertex(poly.get(i+1));
            }
        }
        float[] result=out.finish();
        cache.put(source,new Cached(mask,angle,dx,dy,result));
        return result;
    }

    private static void add(List<List<double[]>> result, List<double[]> poly) {
        if (poly.size() >= 3) result.add(poly);
    }

    /**
     * Keeps the part of the polygon on one side of an axis-aligned line, inserting interpolated
     * vertices where edges cross it. With strict set, the result is empty unless some vertex lies
     * beyond the line by more than EPS, so zero-width slivers along a square's edge are not kept.
     */
    private static List<double[]> half(List<double[]> poly, int axis, double bound, boolean greater, boolean strict) {
        List<double[]> out = new ArrayList<>();
        if (poly.isEmpty()) return out;
        if (strict) {
            boolean any = false;
            for (double[] v : poly) if (greater ? v[axis] > bound + EPS : v[axis] < bound - EPS) {
                any = true;
                break;
            }
            if (!any) return out;
        }
        double[] prev = poly.get(poly.size() - 1);
        boolean before = greater ? prev[axis] >= bound : prev[axis] <= bound;
        for (double[] current : poly) {
            boolean inside = greater ? current[axis] >= bound : current[axis] <= bound;
            if (inside != before) {
                // The divisor cannot be zero here, because the two ends of the edge lie on
                // opposite sides of the line.
                double t = (bound - prev[axis]) / (current[axis] - prev[axis]);
                double[] v = new double[10];
                for (int k = 0; k < 10; k++) v[k] = prev[k] + (current[k] - prev[k]) * t;
                v[axis] = bound;
                out.add(v);
            }
            if (inside) out.add(current);
            prev = current;
            before = inside;
        }
        return out;
    }

    private static final class Floats {
        private float[] data;
        private int size;

        Floats(int capacity) {
            data = new float[Math.max(32, capacity)];
        }

        void space(int n) {
            // Grows to at least double the current size, so repeated appends stay amortised
            // linear.
            if (size + n > data.length) data = Arrays.copyOf(data, Math.max(size + n, data.length * 2));
        }

        void add(float[] from, int start, int n) {
            space(n);
            System.arraycopy(from, start, data, size, n);
            size += n;
        }

        void vertex(double[] v) {
            space(8);
            for (int k = 0; k < 8; k++) data[size++] = (float) v[k];
        }

        float[] finish() {
            // Trims the buffer to the used length.
            return Arrays.copyOf(data, size);
        }
    }
}
