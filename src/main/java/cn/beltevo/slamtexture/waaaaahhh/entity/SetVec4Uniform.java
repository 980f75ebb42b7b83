/*
 * Looks up a vec4 uniform by name and uploads the varargs floats, wrapped in a float buffer, as a
 * single vec4 with glUniform4fv.
 */
package cn.beltevo.slamtexture.waaaaahhh.entity;

import android.opengl.GLES20;

import cn.beltevo.slamtexture.render.MyGl;

public class SetVec4Uniform extends Uniform{
    public SetVec4Uniform(String name) {
        super(name);
    }

    @Override
    int getUniformLocation(int program) {
        return GLES20.glGetUniformLocation(program, name);
    }
    public void setVec4(float ...x) {
        GLES20.glUniform4fv(location, 1, MyGl.createFloatBuffer(x));
    }
}
