/*
 * Draws a set of caller-supplied triangles into a framebuffer with one GL program that samples two
 * textures and takes a float alpha. createProgram builds the program once and gives its handle to
 * every attribute and uniform wrapper, drawFrame uses those wrappers to feed geometry, textures
 * and alpha, and destroyProgram deletes the program. drawFrame only logs an error until
 * createProgram has run, and every call needs a GL context current on the calling thread.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetFloatUniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

public class BackgroundBlendFilter extends BaseFilter {

    /**
     * Holds the linked program, or GL_NONE when there is none; createProgram, destroyProgram and
     * drawFrame each test it against GL_NONE to decide what to do.
     */
    private int programHandle = GLES20.GL_NONE;

    /**
     * Wrappers named after shader variables; createProgram points each one at the program through
     * bindProgram before drawFrame uses it.
     */
    private Attribute positionAttr;
    private Attribute texCoordAttr;
    private TextureUniform bgTextureUniform;
    private TextureUniform sTextureUniform;
    private SetFloatUniform alphaUniform;

    public BackgroundBlendFilter() {
        // 创建移动到GPU的属性和常量
        positionAttr = new Attribute("position");
        texCoordAttr = new Attribute("inputTextureCoordinate");
        bgTextureUniform = new TextureUniform("bgTexture");
        sTextureUniform = new TextureUniform("sTexture");
        alphaUniform = new SetFloatUniform("alpha");
    }

    /**
     * Returns at once if a program already exists, so repeated calls keep the first program; after
     * destroyProgram it builds a fresh one.
     */
    public void createProgram() {
        if (programHandle != GLES20.GL_NONE) {
            return;
        }
        // The two string arguments are passed unchanged to MyGl.createProgram, and the handle it
        // returns is stored here.
        programHandle = MyGl.createProgram(
                    "1A5612BEC7D334704F13E139C2A74DE0715753F5CEB629598BD20E632815CF5A0FFB28D996B61EE48DF4650E4A163A472A8227D9D2BCDB250BA350133B6013067A074ED15810F79B6FB0495C156C764391169E6ED165C01A9D876AD8BE9143ED596A4FAC6781EAF96AE57482F0DB0A1713FC58027B8625F0177BD8FB988B6A3AD1FE625A12109C86AC4C74237718958E9521C3484D8ABBA338508CB6513AF6A4691F1521C74CB2ED3FD847110648696C87A30CE8736A0E4B607868EA3FE6F94E0A43DED8656815A5A79937A97469E8A2AC79FE12CCF40E7194ABA71CEE7C131303B3926FA5B27EC479710A4E37D63EC0B2255C2958510233A4E7776A670E7C67FBD36547ABFCA16ABE0B580E57D3FDE3255E437FB3B2E905629D09EB022EBDD56D6549C36F3AF90F54BF6972C8DE94C328AA71B007FAA604110893A92CB06A97",
                    "1A5612BEC7D334704F13E139C2A74DE08EA8D76E3485E59016ED8415ED9588C024CD685BAE89C6F2BF924F642C3895C0FE17D2A98FC4CAAACA296502309A432CA1025E6AABA7EE675A59D220868693E3D29D497507A6C840B6EB9F544B19CD6C1FBCF3053FC1E046669E6EFEFC1F1FB4BEFD842639022E206227877E2DF4956C55C8DF9389E77CC2D0BE6C71D587CA00DF5B79F64DF01119EAD5F25A9F74CCAFCFCD36B0AE347412014068BAAFCAD3AA40C8480455D689EE63F1BC47649D2FF0C906FED7800345F1C3DB874205D638656A0E4248C1BFB45695155139D8A98A72504B8E147242F1B285C7ED25C0639BAB3C1A3B92ECD197268217408DCD150CF1BB287E8199916A26869BCD58FBAEFCF428A8F283920E5CFF756B7DFBA4D37F1601EAD07D75300B4B47E42E2E262564CABCE23140F81E6954314B92EDBD0C47ADCD0F6D2ABF046086CC5920D64E1295A3F25AE17123E16FD2D66801AF56663B0C734D9759C9F1FA343780DA33F5D6CFF391DF67ED089FC0607138581988B4DC580448B8168724F2C9AB1B7289761BF17E245FB9566E7C4E3F17F58A7800E8DEA46B890E4C3FE30F20B4978B8F70CE534A61C2AEFFB7127F93A8F9D1E57A7147E4627E1E4B07FD8DF5E12ED0387BF94000262C4FE58214FEE65D230EDBF4C17E4F8099B44E0D7558E7392C964DF6676749C5F4624705CC4D0F75C0E75622AA18C0"
                    );

            // Every wrapper gets the new handle, so after a destroy and rebuild they refer to the
            // new program rather than the deleted one.
            positionAttr.bindProgram(programHandle);
            texCoordAttr.bindProgram(programHandle);
            bgTextureUniform.bindProgram(programHandle);
            sTextureUniform.bindProgram(programHandle);
            alphaUniform.bindProgram(programHandle);
    }

    /**
     * Resetting the handle to GL_NONE lets createProgram build again and makes drawFrame refuse to
     * draw; a second call finds GL_NONE and does nothing.
     */
    public void destroyProgram() {
        if (programHandle != GLES20.GL_NONE) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = GLES20.GL_NONE;
        }
    }

    /**
     * count is a number of vertices, not triangles: GL_TRIANGLES takes them in threes, so count 6
     * draws two triangles, such as a rectangle, and vertices and texes must hold data for at least
     * count vertices. A frameBuffer of 0 targets the default framebuffer.
     */
    public void drawFrame(int frameBuffer, int backgroundTexture, int textureId, float alpha, int[] viewport, float[] vertices, float[] texes, int count) {
        if (programHandle == GLES20.GL_NONE) {
            Log.e(this.getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }
        // Program, framebuffer and viewport are set first, because the attribute, texture and
        // uniform steps below act on the program in use and the bound target.
        GLES20.glUseProgram(programHandle);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        setViewport(viewport);

        positionAttr.enable(MyGl.createFloatBuffer(vertices));
        texCoordAttr.enable(MyGl.createFloatBuffer(texes));
        // background on texture unit 0, previous frame on texture unit 1
        bgTextureUniform.bindTexture(backgroundTexture, 0);
        sTextureUniform.bindTexture(textureId, 1);
        alphaUniform.setFloat(alpha);

        // Nothing clears the target beforehand, so the triangles are drawn over whatever the
        // framebuffer already holds.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);

        // Attribute arrays are disabled after the draw so their enabled state does not carry into
        // a later draw with another program.
        texCoordAttr.disable();
        positionAttr.disable();
    }
}
