/*
 * Keeps its own GL program, which draws a background texture and a path texture onto one quad in a
 * given framebuffer. createProgram builds the program from two source strings and looks up its two
 * attributes and two texture uniforms; it does nothing if a program already exists. destroy
 * deletes the program and resets the handle to 0, so a later createProgram builds a fresh one.
 * draw needs createProgram to have run first, on a thread with a current GL context; otherwise it
 * only logs and returns.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

import java.nio.FloatBuffer;

public class PathBlendFilter extends BaseFilter {

    /**
     * GL program handle; 0 means it was never created or has been destroyed, and every method
     * branches on that.
     */
    private int program = 0;
    private Attribute positionAttrib = new Attribute("position");
    private Attribute texCoordAttrib = new Attribute("inputTextureCoordinate");
    private TextureUniform pathTexture = new TextureUniform("pathTexture");
    private TextureUniform bgTexture = new TextureUniform("bgTexture");

    public void createProgram() {
        if (program == 0) {
            program = MyGl.createProgram(
                    "2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F47D667D029CC205AE641DF333991848141AD3AFC048FE1E8DAF7E0B8A795A8DAA9ED435C312A81211AA29C60C64B578F2F0A3B7CCA9C938DE9AF326E07ABB05DAB8C68A359BD10A8DBA8BAAA23180438DA3D8323283BE860A21582D169FB45C4F08FA8A37CD39A36B638D9353E365D03FDEE861235D5D4738144C0BD4929D14969C8528508B5A8791D238F9E5DBA0DD3DEE281C34F8D450AAD2471F5DFD07EF42C95EC72933BA2E79E8720819007B8CA748C989502DB2FB398D5C72572E40D1FD",
                    "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA89698871750B39E11FE2D733383462FF819586170BDEC37D63BE57F7DDF4ACAA966ED43C27AB09994DDE2850563F4E506921D4771862B1131CA3F9627A3026AF9EF6A57932650B4EF732242CED21B49EA537598E2497182DFC17D004DEB8ADC89740E6A14AB7732BC5CF02F96CF2426733DCEA202CE3FB8223461C64DC54C58EB90AE1970F6E2CDA4D4008919409244A237A7369A380A811B073C6431B1A603686B6D27E5263E7F52CE47DB07A76A6F4483260852B82E75AAEF1A22E9D8BA1E969216B169B6DED3C8DF12A919B320749F8D82F68AD23CD29A156CB7360B61922C420A69B14EA3391519943D715E53E7CD5A1999AF5F9F27E245F00D5E0818DE73CB6D837A7024BCC5D681991796E13FED8A40281950C160C6EE228D28797346CD87455D5275ADF6B4F38E9F95232820D1463EAD937DFCF46893591965E825280D607368BD4D8B915B92B0A81EE2956A5B6C484ADE4"
            );
            // Locations are looked up only once, right after the program is built, and are reused
            // on every draw until destroy.
            positionAttrib.bindProgram(program);
            texCoordAttrib.bindProgram(program);
            pathTexture.bindProgram(program);
            bgTexture.bindProgram(program);
        }
    }

    public void destroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Resetting to 0 turns a second destroy into a no-op and lets draw detect that the
            // program is gone.
            program = 0;
        }
    }

    /**
     * vertexCoordinateBuffer feeds the position attribute, not a color.
     */
    public void draw(int frameBufferId,
                     int baseTex,
                     int blendTex,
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
        // The target is cleared first, so anything already in the framebuffer is discarded before
        // the quad is drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        positionAttrib.enable(vertexCoordinateBuffer);
        texCoordAttrib.enable(textureCoordinateBuffer);
        // baseTex feeds bgTexture on unit 0 and blendTex feeds pathTexture on unit 1, so the
        // parameter names map crosswise to the uniform names.
        bgTexture.bindTexture(baseTex, 0);
        pathTexture.bindTexture(blendTex, 1);
        // Draws the first four vertices of the buffers as a triangle strip, forming one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        texCoordAttrib.disable();
        // Disabled in the reverse order of enabling, leaving no attribute on after the call.
        positionAttrib.disable();
    }
}
