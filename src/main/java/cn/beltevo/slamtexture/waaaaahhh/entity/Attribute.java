/*
 * Holds one vec2 vertex attribute: bindProgram looks up its location in a linked program, then
 * enable and disable wrap each draw. A location below zero, as GL returns for a name the program
 * lacks, makes both calls do nothing.
 */
package cn.beltevo.slamtexture.waaaaahhh.entity;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A vec2 vertex attribute of a GL program.
 */
public class Attribute {
    private final String name;
    private int location = -1;

    public Attribute(String name) {
        this.name = name;
    }

    public void bindProgram(int program) {
        location = GLES20.glGetAttribLocation(program, name);
    }

    public void enable(FloatBuffer buffer) {
        if (location < 0) {
            return;
        }
        // glVertexAttribPointer reads from the buffer's current position, so rewinding keeps a
        // reused buffer from being read from its middle.
        buffer.position(0);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    public void disable() {
        if (location >= 0) {
            GLES20.glDisableVertexAttribArray(location);
        }
    }
}
