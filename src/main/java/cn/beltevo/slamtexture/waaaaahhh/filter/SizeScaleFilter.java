/*
 * Redraws one input texture as a quad into a given framebuffer, passing the shader one float value
 * and one two-component value. The class owns its program: createProgram builds it once and looks
 * up two attributes, one texture uniform and two value uniforms. destroy deletes the program and
 * zeroes the handle, and draw renders only while a program exists. Uniform values are not stored
 * in the object; the caller supplies them on every draw call, so each call fully describes its
 * output.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetFloatUniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetVec2Uniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

import java.nio.FloatBuffer;

public class SizeScaleFilter extends BaseFilter {

    /**
     * Handle of the program, 0 while none exists; createProgram and destroy are the only methods
     * that change it.
     */
    private int program = 0;
    private Attribute positionAttrib = new Attribute("position");
    private Attribute texCoordAttrib = new Attribute("inputTextureCoordinate");
    private TextureUniform inputImageTexture = new TextureUniform("inputImageTexture");
    private SetVec2Uniform scale = new SetVec2Uniform("scale");
    private SetFloatUniform size = new SetFloatUniform("size");

    public void createProgram() {
        // The guard makes repeated calls reuse the existing program instead of building a second
        // one.
        if (program == 0) {
            program = MyGl.createProgram(
                    "1A5612BEC7D334704F13E139C2A74DE075AF569BF7EDBD2A939B0009658C9BB1657D20865F858486EA6D3F2CC0303707D66142BE12980FBD7ACC3C303C5465E893428336573B574AD73BB1BCE114071F622D44C36680AAD825E17332526C09EE7EA6C726595A49F1B51F29F52485838FF3FC82001F31424C5EB3BDDC994687249F8D3E26E3788D63E901D11C7319F0ACDA24A6FF1B347F3A2A4CAA485EF0152A833C028797F82E398B4E9DC26D9558DFF257398B4D14D040E1EBB59FA3D5D200FB49A2639609F60A69E3542ACFA440003F53C7F84B8DCC87E6B84F59D254F6B0D4D24DAA5F532EB5E472C27A2C5ABFD076F0DE1EDCFE96CAA19B7A353EF03DEF24F9FE8303CBD340D32175B80199607E",
                    "1A5612BEC7D334704F13E139C2A74DE0B72006251C276E416CEE84F222D572EAB292CD8A36FCC3654E7F127481B73E5F6F9B5891C4EE6EE532A5E7BFD0E2D5DFEBE3F9FD126A02D61B3C83458857D056D51E968CA91EE2C7449F6F060B1583A0F14D8F165373C1BD0A5A1FF6FF963B923157EFF96FA80D6C1D0C72D5B40C898B30D47C7B1F2142086DEB46A2CAF18E0C0FFC4550A5516D34F12AB92DDF8AD1C1918C2308D3399B965E7DDD8F638DCB58ECD1DB635205EE11CF7DE3C465D44045E864AF49CFA60B403AEE79B23335DB5A973D7FB6A8E474CC5228DFF49C7E4203EA4C91AF76C590D44F78DA0F354D227FBB2E50381CC9B4A21C2CD99AEE198258DEE17CD714834E636B0B6061BB337B118DA327E7F4F7555111399D50761E3A03956364264BC67A08AC1AB7186AC31CF7584333DE7EA34E3E06CE30F120E255F2E8A321610063B8204003B1D0DAFD721EB4E1483A39C43C7C183D0732D5BCC873A39A624CFA7E43390F1577A27D3F878F92364808C0FD1B3E97EDCEBC4E0150AF"
            );
            positionAttrib.bindProgram(program);
            texCoordAttrib.bindProgram(program);
            inputImageTexture.bindProgram(program);
            scale.bindProgram(program);
            size.bindProgram(program);
        }
    }

    public void destroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }


    /**
     * targetTextureId is the texture that is read (bound to unit 0), while frameBufferId selects
     * where the output is written.
     */
    public void draw(int frameBufferId, int targetTextureId,
                     float aspectRatio, float[] widthAndHeightScale,
                     int[] viewport,
                     FloatBuffer vertexCoordinateBuffer,
                     FloatBuffer textureCoordinateBuffer) {
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        setViewport(viewport);
        // Clearing before drawing means the output holds only this quad, whatever the framebuffer
        // contained before.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        positionAttrib.enable(vertexCoordinateBuffer);
        texCoordAttrib.enable(textureCoordinateBuffer);
        inputImageTexture.bindTexture(targetTextureId, 0);
        // aspectRatio goes into the uniform named size and widthAndHeightScale into scale; both
        // are written after glUseProgram because GL uniform writes apply to the program currently
        // in use.
        this.size.setFloat(aspectRatio);
        this.scale.setVec2(widthAndHeightScale);
        // Draws the first four vertices as a triangle strip, which makes two triangles forming one
        // quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        texCoordAttrib.disable();
        // Attributes are turned off in the reverse order they were enabled, so the next draw
        // starts with none enabled by this filter.
        positionAttrib.disable();
    }

}
