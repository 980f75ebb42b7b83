package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Base of the GL passes. create() builds the program (subclasses override create, init or
 * loadProgram); release() deletes it. Both run on the GL thread.
 */
public abstract class BaseFilter {

    public void create() {
        init();
        loadProgram();
    }

    public void init() {
    }

    public void loadProgram() {
    }

    public void release() {
    }

    public void setViewport(int[] viewport) {
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    /**
     * Links gpuimage's pass-through vertex shader with a hex fragment shader (loaded through
     * MyGl). Returns 0 on failure.
     */
    protected static int createProgramWithFragment(String fragmentSourceHex) {
        int vertexShader = OpenGlUtils.loadShader(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GLES20.GL_VERTEX_SHADER);
        int fragmentShader = MyGl.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSourceHex);
        if (vertexShader == 0 || fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != 1) {
            Log.e("BaseFilter", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
