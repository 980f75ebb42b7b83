/*
 * Looks up a float uniform by name in a GL program and uploads one value to the inherited location
 * with glUniform1f.
 */
package cn.beltevo.slamtexture.waaaaahhh.entity;

import android.opengl.GLES20;

public class SetFloatUniform extends Uniform{
    public SetFloatUniform(String name) {
        super(name);
    }

    @Override
    int getUniformLocation(int program) {
        return GLES20.glGetUniformLocation(program, name);
    }


    public void setFloat(float x) {
        GLES20.glUniform1f(location, x);
    }
}
