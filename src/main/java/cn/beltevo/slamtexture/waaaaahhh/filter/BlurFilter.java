/*
 * Runs one full-screen pass that reads two textures and four two-component parameters through a GL
 * program and writes the result into a framebuffer. As in BackgroundBlendFilter, createProgram
 * builds the program once and points every attribute and uniform wrapper at it, drawFrame draws
 * only while a program exists, and destroyProgram deletes it and resets the handle. The geometry
 * is fixed to MyGl's shared full-screen vertices and standard texture coordinates, so callers
 * choose only the target, the two textures, the viewport and the four vec2 values.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetVec2Uniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

public class BlurFilter extends BaseFilter {

    /**
     * Wrappers named after the shader's inputs: two vertex attributes, two samplers and four vec2
     * uniforms; createProgram binds all eight to the program handle.
     */
    private Attribute positionAttr;
    private Attribute texCoordAttr;
    private TextureUniform inputTextureUniform;
    private TextureUniform blurTextureUniform;
    private SetVec2Uniform fPointUniform;
    private SetVec2Uniform sPointUniform;
    private SetVec2Uniform rPointUniform;
    private SetVec2Uniform scaleUniform;
    /**
     * GL_NONE means no program exists; the guard in each method checks this value.
     */
    private int programHandle = GLES20.GL_NONE;

    public BlurFilter() {
        // 创建移动到GPU的属性和常量
        positionAttr = new Attribute("position");
        texCoordAttr = new Attribute("inputTextureCoordinate");
        inputTextureUniform = new TextureUniform("inputImageTexture");
        blurTextureUniform = new TextureUniform("blurImageTexture");
        fPointUniform = new SetVec2Uniform("fPoint");
        sPointUniform = new SetVec2Uniform("sPoint");
        rPointUniform = new SetVec2Uniform("rPoint");
        scaleUniform = new SetVec2Uniform("scale");
    }


    /**
     * While a program exists a second call returns without touching GL.
     */
    public void createProgram() {
        if (programHandle != GLES20.GL_NONE) {
            return;
        }

        // The two strings pass unchanged to MyGl.createProgram, whose result becomes the handle
        // that every wrapper is bound to below.
        programHandle = MyGl.createProgram(
                "1A5612BEC7D334704F13E139C2A74DE075AF569BF7EDBD2A939B0009658C9BB1E00A05F577A9384518756F068CADE5BEBDBB61714F6396D988BBB175C40F824D4AB6D7103593F5043AD8D0AFCE53C588F50B627EB6323AC3DB0CD0F86DA2625F5666AA7FE9BF8D4D98DF37E490F9F687716FABE339B5CD08E307211337E57632CF55DC3C2E4CF1C4E97A8916C7FD71670D249585B9A9ECBB3899537EA99834B88EADCC5BFB4B3CA60D3B1E74162E7D91512DDA0FAAB333E026F660BFF4E382A749B475A6C8ECA2B7991B7FD007998245FF491E3C48A0F1AD1D9EFA54A6D80089C07EC7DF8B09F44A196F6DB0DA7821F2DFCD456FA88D3E935BE25C50AD9DD1734E64F0D77120A520DE8A0D9DC893F302",
                "1A5612BEC7D334704F13E139C2A74DE0B72006251C276E416CEE84F222D572EAB292CD8A36FCC3654E7F127481B73E5F6F9B5891C4EE6EE532A5E7BFD0E2D5DFEBE3F9FD126A02D61B3C83458857D056D51E968CA91EE2C7449F6F060B1583A0F14D8F165373C1BD0A5A1FF6FF963B920C32D8DFEFFE630FEB6F8383F1D19F5B355923E914A55840468045B96344057D52C8B125FA44D60DB943C46A5705895DB5BB633BA6136B1138E1D5C0BFD7F00CB9D8ED1DECB5BF011F1704E154E0047A1DD55BE075E949F184ACF2804C5B6BA4A0C405A9366337A90B649B4847AE800BDCB6856039528D85E8956628E0504D4B89D92A68537C4C9EDEFE35608F104CE41DAC13EEF32D78E76502BEE96373A4845B264D7623C5CEC821ADCC537AAC5DA65FC5AE0E48C909FC070B93CC9D5CB8F9350A35F4F223633BAF5AF6698D0B2726788B1AACBB8D4254DC57BA3A92AA50F45B339F99528171C4ADAEDE81DEF31EC1B42255AE9D6A58E277A6A93E562A347DA8F2B8F4D0A998A8F8C42CE799BC18555ABACFD2429C0E134A50EFB14ED9419B7424371A7CB94BA62FC78B61E116AB1D146EB7DE52EF769C7585CBB2F8B5DE668389EA30D2F9380E470B9AB5C998084AC0DF1E294D6623C82DDEA117B3D5B69FCC51780CD7EE6BC3A4A1434FAB99397F26A223CA88FDD024B4E0AE373DBA7524923C9B49E973A570CE5164C27E7EE9141EF3960613FE5DB9A8266AB42BF2D3CB10DC4C2FE3AD9046E112AD1D3F7B071184D6FD9A837FEDBA37886CADEB151AD1027E4F1C1BCF161F97550567F2F8333B658D19DB92781496EFE0433ED7A6C11786178C06B5B5D9435164D6017A6B970849D57B51875D411FF06A507547FBD58B58248AEC496BEC984F08399BC49085EB215638A26C6D65A02D08126B082C124A3065E8803FE90E200FC9EE99E8766B55180D0376D103AF29788B8EAA522F362828934EB7F71072AF95EE017A7934A7BB3FA5D212B2041604E888522A29F2466C39732E857B11AE0D0C846D09D92FB3591770D80AF967B6FEBE256F85DCA518522DBE65127121FC6DB57DD5796272F3D79A3E26460B09A9AC36DC621DCFAB6301403D6C18F1FC1F23F6B81C447E37FBB5E3C15D5CAE1FB90D41C759DF9622D8AA899D9CB21703DD965476BC6A161FB1812652F4733213B55E468036C84CE9911B326F48226EB5F2ADC0F0AFEECDAA2511F01F74E717FD3D6E529F1E7BB4DC785F4390745C44596FACB965D017877C226D78CFA95490506DD6C01D8444BE841C4B7FF51A269ACD1E582F4D4C7E477D46D64DFD8F28CD673FAA865DB9F950CDC5711227083DE8281C76D72D3F0440158B5066507F3A9FBA76971F8627118E0B9E4C546FAFF280E5E0768431AE521401BE520EBA08DC9DFD7D129ECA5D32E1F3D4DD26EC2490EE2C626EE5878235378215A2146778DB605F3C5E2B9188B44843B19A3F6A4AD8E4DBDBFE62FFBA75ECF0EE1762FB008D68B931BB1E7594431C3ABEA4FC84D72B8C064A5E617E81FB2505A09C96284DB9AD5994CC7CD9CD0E299036FC92BD8F241B8B004B3A41C4CA5F0BDB46744CEEFE8E714DF5F406E38442B451EC48F3B06DD5095B79E96991ADFD82820391B62217EBC6EC86F2B855E8DBC7B7F2548F86CAB4F6929BDDB98ECA03D76F7239D08FA58AE815B211FAF658129C75F2F60CA5920A4B2733EF885DFA2552C7C9232529496751878FC8725B5B80906D500AA5CECEA72D8B9033B4005EF576AA4E");

        // Binding has to follow program creation because each wrapper receives the handle just
        // returned; after destroyProgram and a new createProgram they are rebound to the new
        // handle.
        positionAttr.bindProgram(programHandle);
        texCoordAttr.bindProgram(programHandle);
        inputTextureUniform.bindProgram(programHandle);
        blurTextureUniform.bindProgram(programHandle);
        fPointUniform.bindProgram(programHandle);
        sPointUniform.bindProgram(programHandle);
        rPointUniform.bindProgram(programHandle);
        scaleUniform.bindProgram(programHandle);
    }

    /**
     * Resetting the handle lets createProgram rebuild and makes drawFrame log instead of drawing
     * with a deleted program.
     */
    public void destroyProgram() {
        if (programHandle != GLES20.GL_NONE) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = GLES20.GL_NONE;
        }
    }

    /**
     * targetTextureId goes to the inputImageTexture sampler on unit 0 and originalTexId to
     * blurImageTexture on unit 1; the four float arrays are passed as they are to setVec2 for
     * fPoint, sPoint, rPoint and scale. A frameBuffer of 0 draws to the default framebuffer.
     */
    public void drawFrame(int frameBuffer, int targetTextureId, int originalTexId, int[] viewport, float[] fPoint,
                          float[] sPoint, float[] rPoint, float[] scale) {
        // With no program the call logs an error and returns before any GL state is changed, so
        // the framebuffer and viewport bindings stay as they were.
        if (programHandle == GLES20.GL_NONE) {
            Log.e(this.getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }
        GLES20.glUseProgram(programHandle);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        setViewport(viewport);
        // The clear comes after the framebuffer bind so it wipes this pass's target rather than
        // whatever was bound before, and, unlike BackgroundBlendFilter, no earlier contents of the
        // target remain under the drawn quad.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Positions and texture coordinates come from shared MyGl arrays, which must describe at
        // least four vertices because the draw call below reads exactly four.
        positionAttr.enable(MyGl.createFloatBuffer(MyGl.fullScreenVertices));
        texCoordAttr.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
        // Each sampler gets its own texture unit so the second bind does not replace the first;
        // swapping the unit numbers here would swap which texture each sampler reads.
        inputTextureUniform.bindTexture(targetTextureId, 0);
        blurTextureUniform.bindTexture(originalTexId, 1);
        // The vec2 values are set after glUseProgram because glUniform calls apply to the program
        // currently in use.
        fPointUniform.setVec2(fPoint);
        sPointUniform.setVec2(sPoint);
        rPointUniform.setVec2(rPoint);
        scaleUniform.setVec2(scale);

        // full-screen quad drawn as a 4-vertex strip
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes are disabled after the draw so their enabled arrays do not leak into a later
        // draw with another program.
        texCoordAttr.disable();
        positionAttr.disable();

    }

}
