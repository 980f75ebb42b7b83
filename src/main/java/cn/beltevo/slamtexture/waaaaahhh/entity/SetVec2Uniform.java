/*
 * Looks up a vec2 uniform by name and uploads the varargs floats, wrapped in a float buffer, as a
 * single vec2 with glUniform2fv.
 */
package cn.beltevo.slamtexture.waaaaahhh.entity;

import android.opengl.GLES20;

import cn.beltevo.slamtexture.render.MyGl;

public class SetVec2Uniform extends Uniform{

    public SetVec2Uniform(String name) {
        super(name);
    }
    @Override
    int getUniformLocation(int program) {
        return GLES20.glGetUniformLocation(program, name);
    }
    public void setVec2(float ...x) {
        GLES20.glUniform2fv(location, 1, MyGl.createFloatBuffer(x));
    }
}
