/*
 * Static OpenGL ES 2.0 helpers plus shared coordinate tables. Textures, framebuffers and programs
 * are created and deleted with GLES20 calls, so those methods must run on a thread with a current
 * GL context; the shader and program helpers return 0 on failure, and both delete helpers return
 * -1. Shader sources arrive as hex strings, are turned into bytes by hexStringToBytes and are
 * passed to the native glShaderSource, which is why a native library is loaded in a static block.
 * The other methods are plain math on coordinate arrays: interpolation and flipping y in
 * normalized 0 to 1 coordinates.
 */
package cn.beltevo.slamtexture.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class MyGl {
    public static final float[] identityMatrix;
    /**
     * Each table holds four x,y pairs. fullScreenVertices covers clip space in the order
     * bottom-left, bottom-right, top-left, top-right, and insetVertices is the same quad scaled to
     * 0.95.
     */
    public static final float[] fullScreenVertices;
    public static final float[] insetVertices;
    /**
     * rotatedVertices is fullScreenVertices with y negated, giving the order top-left, top-right,
     * bottom-left, bottom-right.
     */
    public static final float[] rotatedVertices;
    /**
     * Texture tables follow the same corner order as fullScreenVertices. standardTexCoords maps
     * the corners to (0,0), (1,0), (0,1), (1,1); flippedXTexCoords replaces each x with 1 - x;
     * flippedYTexCoords replaces each y with 1 - y, which is exactly what flipYCoords returns for
     * standardTexCoords.
     */
    public static final float[] flippedXTexCoords;
    public static final float[] standardTexCoords;
    public static final float[] flippedYTexCoords;
    /**
     * rotatedTexVertices lists the corners top-left, bottom-left, top-right, bottom-right, and
     * rotatedTexCoords gives them (0,1), (0,0), (1,1), (1,0). This pairs each clip-space corner
     * with the same texture corner that standardTexCoords gives it for fullScreenVertices, only in
     * a different vertex order.
     */
    public static final float[] rotatedTexVertices;
    public static final float[] rotatedTexCoords;
    /**
     * The key of the export crop's texture points in ExportConfig.getOption.
     */
    public static final String exportKey = "export_points";

    /**
     * Implemented in the native library loaded by the static block below. Static initializers run
     * in textual order, so the library is loaded before this method can first be reached.
     */
    public static native void glShaderSource(int shader, byte[] code);

    static {
        System.loadLibrary("xenoblade");
    }


    static {
        // The tables are final and are assigned only here, once, when the class initializes.
        identityMatrix = new float[16];
        Matrix.setIdentityM(identityMatrix, 0);
        fullScreenVertices = new float[8];
        fullScreenVertices[0] = -1.0f;
        fullScreenVertices[1] = -1.0f;
        fullScreenVertices[2] = 1.0f;
        fullScreenVertices[3] = -1.0f;
        fullScreenVertices[4] = -1.0f;
        fullScreenVertices[5] = 1.0f;
        fullScreenVertices[6] = 1.0f;
        fullScreenVertices[7] = 1.0f;
        insetVertices = new float[8];
        insetVertices[0] = -0.95f;
        insetVertices[1] = -0.95f;
        insetVertices[2] = 0.95f;
        insetVertices[3] = -0.95f;
        insetVertices[4] = -0.95f;
        insetVertices[5] = 0.95f;
        insetVertices[6] = 0.95f;
        insetVertices[7] = 0.95f;
        rotatedVertices = new float[8];
        rotatedVertices[0] = -1.0f;
        rotatedVertices[1] = 1.0f;
        rotatedVertices[2] = 1.0f;
        rotatedVertices[3] = 1.0f;
        rotatedVertices[4] = -1.0f;
        rotatedVertices[5] = -1.0f;
        rotatedVertices[6] = 1.0f;
        rotatedVertices[7] = -1.0f;
        flippedXTexCoords = new float[8];
        flippedXTexCoords[0] = 1.0f;
        flippedXTexCoords[1] = 0.0f;
        flippedXTexCoords[2] = 0.0f;
        flippedXTexCoords[3] = 0.0f;
        flippedXTexCoords[4] = 1.0f;
        flippedXTexCoords[5] = 1.0f;
        flippedXTexCoords[6] = 0.0f;
        flippedXTexCoords[7] = 1.0f;
        standardTexCoords = new float[8];
        standardTexCoords[0] = 0.0f;
        standardTexCoords[1] = 0.0f;
        standardTexCoords[2] = 1.0f;
        standardTexCoords[3] = 0.0f;
        standardTexCoords[4] = 0.0f;
        standardTexCoords[5] = 1.0f;
        standardTexCoords[6] = 1.0f;
        standardTexCoords[7] = 1.0f;
        flippedYTexCoords = new float[8];
        flippedYTexCoords[0] = 0.0f;
        flippedYTexCoords[1] = 1.0f;
        flippedYTexCoords[2] = 1.0f;
        flippedYTexCoords[3] = 1.0f;
        flippedYTexCoords[4] = 0.0f;
        flippedYTexCoords[5] = 0.0f;
        flippedYTexCoords[6] = 1.0f;
        flippedYTexCoords[7] = 0.0f;
        rotatedTexVertices = new float[8];
        rotatedTexVertices[0] = -1.0f;
        rotatedTexVertices[1] = 1.0f;
        rotatedTexVertices[2] = -1.0f;
        rotatedTexVertices[3] = -1.0f;
        rotatedTexVertices[4] = 1.0f;
        rotatedTexVertices[5] = 1.0f;
        rotatedTexVertices[6] = 1.0f;
        rotatedTexVertices[7] = -1.0f;
        rotatedTexCoords = new float[8];
        rotatedTexCoords[0] = 0.0f;
        rotatedTexCoords[1] = 1.0f;
        rotatedTexCoords[2] = 0.0f;
        rotatedTexCoords[3] = 0.0f;
        rotatedTexCoords[4] = 1.0f;
        rotatedTexCoords[5] = 1.0f;
        rotatedTexCoords[6] = 1.0f;
        rotatedTexCoords[7] = 0.0f;

    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Uses 4 bytes per float, so 8 coordinates take 32 bytes; the buffer is direct and in
        // native byte order, as GLES20 vertex pointer calls expect. put advances the position, so
        // it is reset to 0 to make readers start at the first value.
        FloatBuffer mBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mBuffer.put(coords).position(0);
        return mBuffer;
    }

    public static int createTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        // Linear filtering without mipmaps plus clamp-to-edge wrapping lets a texture of any size,
        // including non-power-of-two sizes, be sampled under OpenGL ES 2.0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        // Uploads the bitmap as level 0, taking the format from the bitmap. Texture 0 is then
        // bound again, so later texture calls can't change this texture by accident.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    public static int[] createTextures(int width, int height, int[] currentTexture) {
        // Negative sizes return the array untouched, with no GL call. A zero size becomes 1, so 0
        // x 720 allocates 1 x 720.
        if (width < 0 || height < 0) {
            return currentTexture;
        }
        width = width == 0 ? 1 : width;
        height = height == 0 ? 1 : height;
        // Fills the caller's array in place with new names, replacing whatever ids it held, and
        // returns that same array.
        GLES20.glGenTextures(currentTexture.length, currentTexture, 0);
        for (int i = 0; i < currentTexture.length; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentTexture[i]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
            // Passing null data allocates RGBA storage, one byte per channel, whose contents stay
            // undefined until drawn to or written.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        // Checked only once, after the loop, so an error raised in any iteration is reported under
        // this one label.
        checkGlError("load texture");
        return currentTexture;
    }

    public static int createEmptyTexture(int width, int height) {
        // For a negative size, the untouched new array yields 0, which glGenTextures never returns
        // as a name.
        return createTextures(width, height, new int[1])[0];
    }

    public static int deleteTextures(int... textures) {
        // 传入的纹理 可能为 -1  去掉即可
        List<Integer> textureList = new ArrayList<>();
        for (int texture : textures) {
            // Negative entries stand for handles that don't exist and are dropped. 0 passes
            // through, and glDeleteTextures silently ignores it.
            if (texture < 0) {
                continue;
            }
            textureList.add(texture);
        }
        // With nothing left, no GL call is made. The method returns -1 on every path.
        if (textureList.size() == 0) {
            return -1;
        }
        int[] textureArray = new int[textureList.size()];
        for (int i = 0; i < textureArray.length; i++) {
            textureArray[i] = textureList.get(i);
        }
        // 当前 gl 上下文  删除资源
        GLES20.glDeleteTextures(textureArray.length, textureArray, 0);
        // Leaves texture 0 bound on the 2D target, whether or not one of the deleted textures was
        // bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return -1;
    }

    public static int[] createFramebuffers(int... textureIds) {
        // Null or empty input gives null and makes no GL call. Otherwise framebuffer i gets
        // textureIds[i] as its color attachment 0 at mip level 0.
        int[] framebuffers = textureIds != null && textureIds.length != 0 ? new int[textureIds.length] : null;
        if (framebuffers != null) {
            // 生成 frameBuffer
            GLES20.glGenFramebuffers(framebuffers.length, framebuffers, 0);
            for (int i = 0; i < framebuffers.length; i++) {
                // 绑定 frameBuffer
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
                // 关联  到  #define GL_FRAMEBUFFER 0x8D40  GL_COLOR_ATTACHMENT0 0x8CE0
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureIds[i], 0);
            }
            checkGlError("load framebuffer");
        }
        return framebuffers;
    }

    public static int deleteFramebuffers(int... fbos) {
        // 传入的fbo 可能为 -1  去掉即可
        List<Integer> fboList = new ArrayList<>();
        for (int fbo : fbos) {
            // Filters the same way as deleteTextures: negative handles are dropped, and -1 is
            // returned on every path.
            if (fbo < 0) {
                continue;
            }
            fboList.add(fbo);
        }
        if (fboList.size() == 0) {
            return -1;
        }
        int[] fboArray = new int[fboList.size()];
        for (int i = 0; i < fboArray.length; i++) {
            fboArray[i] = fboList.get(i);
        }
        // 当前 gl 上下文  删除资源
        GLES20.glDeleteFramebuffers(fboArray.length, fboArray, 0);
        // Rebinds framebuffer 0, so later drawing goes to the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return -1;
    }

    public static int createProgram(String vertexSourceHex, String fragmentSourceHex) {
        // Returns 0 if either shader fails to compile or the program fails to link. The vertex
        // shader is deleted when only the fragment shader fails.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSourceHex);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSourceHex);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        // 生成 program  id
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            // 绑定顶点着色器到program
            GLES20.glAttachShader(program, vertexShader);
            // 绑定片元着色器到program
            GLES20.glAttachShader(program, fragmentShader);
            // 关联
            GLES20.glLinkProgram(program);
            // 删除 shader 着色器
            GLES20.glDeleteShader(vertexShader);
            // Deleting the shaders after linking only flags them; GL frees them once they are
            // detached, such as when the program itself is deleted.
            GLES20.glDeleteShader(fragmentShader);
            // 检查是否关联失败
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // 1 is GL_TRUE. The info log is read before the program is deleted, because the log
            // goes away with the program.
            if (linkStatus[0] != 1) {
                Log.e("mygl", GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                return 0;
            }
        }
        return program;
    }

    public static byte[] hexStringToBytes(String hexString) {
        // Two hex digits make one byte, and with an odd length the last digit is ignored. Example:
        // "0aff" gives {0x0a, (byte) 0xff = -1}, since byteValue keeps the low 8 bits of 255. A
        // character that is not a hex digit throws NumberFormatException.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return result;
    }

    public static int loadShader(int shaderType, String sourceHex){
        // 生成着色器
        int shader = GLES20.glCreateShader(shaderType);
        // The hex text is decoded to bytes and passed to the native method instead of
        // GLES20.glShaderSource, which takes a String.
        glShaderSource(shader,hexStringToBytes(sourceHex));
        // 编译着色器
        GLES20.glCompileShader(shader);
        // 检查是否编译成功
        int[] compiled = new int[1];
        // 获取编译状态码
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 means compilation failed. The shader is then deleted and 0 is returned,
        // which createProgram treats as failure.
        if (compiled[0] == 0) {
            //失败
            Log.e("mygl", " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }

        return shader;
    }


    /**
     * 检查GLES是否有错误，有则输出日志并返回 true
     */
    public static boolean checkGlError(String op) {
        // glGetError returns one error flag per call and clears it, so any other pending errors
        // stay queued for the next check.
        int error = GLES20.glGetError();
        if (error != 0) {
            Log.e("mygl", op + ": glError 0x" + Integer.toHexString(error));
            return true;
        }
        return false;
    }

    /**
     * 根据进度在两个数值之间线性插值
     *
     * @param startValue 起始值
     * @param endValue   结束值
     * @param fraction   进度
     * @return 插值结果
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        // Example: lerp(10, 20, 0.25) = 10 + 0.25 * 10 = 12.5. Fractions outside 0 to 1
        // extrapolate, with no clamping.
        return startValue + (fraction * (endValue - startValue));
    }


    /**
     * 平面坐标上下翻转 （上下翻转即是Y方向的翻转）
     *
     * @param coords 平面坐标 {x,y}四个点的坐标值
     * @return 翻转的平面坐标
     */
    public static float[] flipYCoords(float[] coords) {
        // Requires exactly four x,y pairs and throws otherwise. A new array is returned in which x
        // stays and y becomes 1 - y, so (0, 0.2) becomes (0, 0.8).
        if (coords == null || coords.length != 8) {
            throw new RuntimeException("must 8");
        }
        float[] flippedCoords = new float[8];
        for (int i = 0; i < coords.length; i += 2) {
            flippedCoords[i] = coords[i];
            flippedCoords[i + 1] = 1.0f - coords[i + 1];
        }
        return flippedCoords;
    }

    public static float[] flipYCoordsIfEven(float[] coords) {
        // Accepts any even length, including 0, which yields a new empty array. Null or odd-length
        // input is returned as the same reference, unflipped, in cases where flipYCoords would
        // throw.
        if (coords == null || coords.length % 2 != 0) {
            return coords;
        }
        float[] flippedCoords = new float[coords.length];
        for (int i = 0; i < coords.length; i += 2) {
            flippedCoords[i] = coords[i];
            flippedCoords[i + 1] = 1.0f - coords[i + 1];
        }
        return flippedCoords;
    }

    public static float[] rectToArray(RectF rectF) {
        // The order is left, top, right, bottom, one value per RectF field, not x,y corner pairs
        // like the tables above.
        return new float[]{rectF.left, rectF.top, rectF.right, rectF.bottom};
    }
}
