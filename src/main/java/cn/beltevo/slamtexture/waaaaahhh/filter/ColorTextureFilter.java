/*
 * Draws one quad into a given framebuffer with a shader that reads two textures and an RGBA color
 * uniform. onInit must run after the inherited setup, so that the color uniform can be looked up
 * in the program that setup produced. The vertex attributes and texture bindings come from the
 * parent class; the color uniform is the only GL state added here. Until a program exists, draw
 * only logs and returns.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.waaaaahhh.entity.SetVec4Uniform;

import java.nio.FloatBuffer;

public class ColorTextureFilter extends OpenGlFilter {

    private SetVec4Uniform colorTexture = new SetVec4Uniform("colorTexture");
    /**
     * Scratch array allocated once and refilled on each draw, so drawing creates no new array per
     * frame.
     */
    private final float[] color = new float[4];

    @Override
    public void onInit() {
        // Must run first so that getProgram() returns the program before the uniform is bound to
        // it.
        super.onInit();
        colorTexture.bindProgram(getProgram());
    }

    @Override
    public String getSource() {
        return
                "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA89698871750B39E11FE2D733383462FF819586170BDEC37D63BE57F7DDF4ACAA966ED43C276FC04644BAF70BC24A67E132FC1C624DDD23DCC074B6ADB6696A3B705DF06C44C65DBA8C98EF31D4CA149794834953F0B39D0EE7C35523B28AAB527DDC5C9AEE26F2EF0D39BC9BE150898750C01BCD27D3E2B6D4833ABBA7152693489B8C3349E91A55D4C263E1821B616A7E6183B1C6E779560ED71D1FC3E93F0AFAEA8A2B86AB899118237DC8A90134B4C7416A2E914B12A6AB2854DD1538CF02B69D4F8B7A4788ECFCB1381BD1893E4E849877FDC4C8898E1ACC730ACB7A2EC4A7DE26B30206C87ED5F0E8F6DE79C3386CDA981DF891EB1E7AD2A0E23318FC7090B590A7CFFE7FA642558581FB954CEE5C667747D0E84381065BE1A231D3946AC0C92443496DB9EE3F0C1F3375AF8DCB924EDBD03284D6122F5C19602FC38732101E77393A574A6A101C64C993EE2F2688D802688F7EB72B98D932057284F611FA92D3844DA15440927A882451E997F5903EE0905BB1EAF92651354E738859E047897C40E103CC7F61FE4934B4B94FB661A286597A0CADE9A398ED5EE4E278280F1498E4FD";
    }

    /**
     * The int color parameter shadows the field of the same name, which is why the field is
     * written as this.color below.
     */
    @Override
    public void draw(int frameBufferId, int color,
                     int sourceTextureId, int targetTextureId, int[] viewport,
                     FloatBuffer vertexCoordinateBuffer, FloatBuffer textureCoordinateBuffer) {
        // A 0 handle means no program is available, so the draw is skipped instead of issuing GL
        // calls against it.
        if (getProgram() == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }
        GLES20.glUseProgram(getProgram());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        setViewport(viewport);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        vertexAttribute.enable(vertexCoordinateBuffer);
        textureCoordinateAttribute.enable(textureCoordinateBuffer);

        // The source texture goes on unit 2 and the target texture on unit 1; both stay bound for
        // the single draw call below.
        unit2Texture.bindTexture(sourceTextureId, 2);

        // ARGB color int split into 0..1 components for the vec4 uniform
        this.color[0] = Color.red(color) / 255f;
        this.color[1] = Color.green(color) / 255f;
        this.color[2] = Color.blue(color) / 255f;
        this.color[3] = Color.alpha(color) / 255f;

        // For 0x80FF0000 the array becomes {1, 0, 0, 128/255 ≈ 0.502}; the upload comes after
        // glUseProgram because GL uniform writes apply to the program in use.
        colorTexture.setVec4(this.color);

        unit1Texture.bindTexture(targetTextureId, 1);

        // Draws the first four vertices as a triangle strip, which forms two triangles making one
        // quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attributes are disabled in the reverse order they were enabled, so none are left on for
        // whatever draws next.
        textureCoordinateAttribute.disable();
        vertexAttribute.disable();
    }


}
