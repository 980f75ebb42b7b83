/*
 * Plane geometry helpers on float coordinates: distances, an even-odd point-in-polygon test on
 * flat x,y arrays, and aspect-preserving fits of a size inside a maximum or around a minimum. It
 * also converts between PointF lists and the interleaved arrays that the polygon test takes.
 */
package com.lorrelio.manly_pro.utils;

import android.graphics.PointF;

import java.util.ArrayList;

public class GeometryUtils {

    public static float distance(float x1,float y1,float x2,float y2){
        return (float) Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
    }

    /**
     * Writes the line through both points as Ax+By+C=0 and returns |Ax+By+C|/sqrt(A²+B²), the
     * distance to the infinite line, not to the segment. Example, line (0,0)-(4,0) and point
     * (2,3): A=0, B=-4, C=0, so the result is 12/4=3. Equal endpoints give 0/0, which is NaN.
     */
    public static float pointToLineDistance(float x,float y,float x1,float y1,float x2,float y2){
        float A=y2-y1;
        float B=x1-x2;
        float C=(x2*y1-x1*y2);
        return (float)(Math.abs(A*x+B*y+C)/Math.sqrt(Math.pow(y2-y1,2)+Math.pow(x1-x2,2)));
    }


    /**
     * Casts a horizontal ray to the right and flips inside at each edge it crosses; j trails i, so
     * the closing edge from the last vertex to the first is included. An edge counts only if it
     * straddles y, which also keeps horizontal edges out of the division. Square
     * (0,0),(2,0),(2,2),(0,2) with point (1,1): only the x=2 edge lies to the right, so one
     * crossing gives true. With an odd length, the last value is ignored.
     */
    public static boolean isPointInPolygon(float[] polygon, float x, float y) {
        if (polygon == null) return false;
        int vertices = polygon.length / 2;

        boolean inside = false;

        int i, j;
        for (i = 0, j = vertices - 1; i < vertices; j = i++) {

            if (((polygon[i * 2 + 1] > y) != (polygon[j * 2 + 1] > y)) &&
                    (x < (polygon[j * 2] - polygon[i * 2]) * (y - polygon[i * 2 + 1]) / (polygon[j * 2 + 1] - polygon[i * 2 + 1])
                            + polygon[i * 2])) {

                inside = !inside;
            }
        }

        return inside;
    }

    public static boolean isPointInPolygonVarargs(float x, float y, float... coordinates) {
        return isPointInPolygon(coordinates, x, y);
    }

    /**
     * Only shrinks, keeping the aspect ratio; any zero argument returns the source size. When both
     * sides exceed the maximum, the ratio comparison picks the tighter bound: 400x300 into 200x200
     * has ratio 1.33>1, giving width 200 and height 150.
     */
    public static float[] fitInside(float srcWidth,float srcHeight,float maxWidth,float maxHeight){
        float fitWidth,fitHeight;
        if(srcWidth==0 || srcHeight==0 || maxWidth==0 || maxHeight==0){
            fitWidth=srcWidth;
            fitHeight=srcHeight;
        }else {
            float ratioSrc = srcWidth / srcHeight;
            float ratioMax = maxWidth / maxHeight;
            if(srcWidth>maxWidth && srcHeight>maxHeight){
                if(ratioSrc>ratioMax){
                    fitWidth=maxWidth;
                    fitHeight=maxWidth/ratioSrc;
                }else {
                    fitHeight=maxHeight;
                    fitWidth=maxHeight*ratioSrc;
                }
            }else if(srcWidth>maxWidth){
                fitWidth=maxWidth;
                fitHeight=maxWidth/ratioSrc;
            }else if(srcHeight>maxHeight){
                fitHeight=maxHeight;
                fitWidth=maxHeight*ratioSrc;
            }else{
                fitWidth=srcWidth;
                fitHeight=srcHeight;
            }
        }
        return new float[]{fitWidth,fitHeight};
    }

    /**
     * The mirror of fitInside, which only enlarges so the result covers the minimum: 100x50
     * against 200x200 has ratio 2, not below 1, giving height 200 and width 400.
     */
    public static float[] fitOutside(float srcWidth,float srcHeight,float minWidth,float minHeight){
        float fitWidth,fitHeight;
        if(srcWidth==0 || srcHeight==0 || minWidth==0 || minHeight==0){
            fitWidth=srcWidth;
            fitHeight=srcHeight;
        }else {
            float ratioSrc = srcWidth / srcHeight;
            float ratioMin = minWidth / minHeight;
            if(srcWidth<minWidth && srcHeight<minHeight){
                if(ratioSrc<ratioMin){
                    fitWidth=minWidth;
                    fitHeight=minWidth/ratioSrc;
                }else {
                    fitHeight=minHeight;
                    fitWidth=minHeight*ratioSrc;
                }
            }else if(srcWidth<minWidth){
                fitWidth=minWidth;
                fitHeight=minWidth/ratioSrc;
            }else if(srcHeight<minHeight){
                fitHeight=minHeight;
                fitWidth=minHeight*ratioSrc;
            }else{
                fitWidth=srcWidth;
                fitHeight=srcHeight;
            }
        }
        return new float[]{fitWidth,fitHeight};
    }

    public static float[] pointsToFloatArray(ArrayList<PointF> points){
        if(points==null || points.size()==0){
            return null;
        }

        float[] coords=new float[points.size()*2];
        for(int i=0;i<points.size();i++){
            coords[i*2]=points.get(i).x;
            coords[i*2+1]=points.get(i).y;
        }

        return coords;
    }


    public static ArrayList<PointF> floatArrayToPoints(float[] coords){
        if(coords==null || coords.length==0){
            return null;
        }else if(coords.length%2!=0){
            return null;
        }
        ArrayList<PointF> points=new ArrayList<>();

        for(int i=0;i<coords.length/2;i++){

            points.add(new PointF(coords[i*2],coords[i*2+1]));

        }
        return points;
    }
}
