package cn.beltevo.slamtexture.render;

public class Geometry {

    /**
     * 求直线 x1*x + y1*y + x2 = 0 与直线 y2*x + x3*y + y3 = 0 的交点
     * @return  交点，两线平行时返回null
     */
    public static float[] intersect(float x1,float y1,float x2,float y2,float x3,float y3){
        if(x1*x3==y2*y1){
            return null;
        }
        float x = (x2*x3-y3*y1)/(y2*y1-x1*x3);
        float y = (x1*y3-y2*x2)/(y2*y1-x1*x3);
        return new float[]{x,y};
    }

    /**
     *  二阶贝塞尔点
     * @param x1    起点x
     * @param y1    起点y
     * @param x2    终点x
     * @param y2    终点y
     * @param x3    控制点x
     * @param y3    控制点y
     * @param t     插值倍数
     */
    public static float[] quadBezier(float x1,float y1,float x2,float y2,float x3,float y3,float t){
        float x = (1-t)*(1-t)*x1+2*t*(1-t)*x3+t*t*x2;
        float y = (1-t)*(1-t)*y1+2*t*(1-t)*y3+t*t*y2;
        return new float[]{x,y};
    }
}
