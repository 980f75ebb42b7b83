/*
 * Renders two input textures together into a framebuffer in one full-screen pass. loadProgram
 * builds the program once and binds the position attribute, two texture-coordinate attributes and
 * two samplers to it. draw clears the target, sets the current program and textures, and issues a
 * 4-vertex strip. release deletes the program. loadProgram must run on the current context before
 * draw; otherwise draw only logs.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter.basic;

import static android.opengl.GLES20.*;

import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.filter.BaseFilter;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

public class DualTextureFilter extends BaseFilter {
    /**
     * 0 means not built. loadProgram and draw test it, and release sets it back to 0 so the next
     * loadProgram builds a new program.
     */
    private int program = 0;

    private Attribute position;
    private Attribute textureCoordinate;
    private Attribute textureCoordinate2;

    private TextureUniform inputTexture;
    private TextureUniform inputTexture2;

    /**
     * Only stores shader variable names and makes no GL calls. The names must match the variables
     * declared in the program's sources.
     */
    public DualTextureFilter() {
        position = new Attribute("position");
        textureCoordinate = new Attribute("inputTextureCoordinate");
        textureCoordinate2 = new Attribute("inputTextureCoordinate2");
        inputTexture = new TextureUniform("inputImageTexture");
        inputTexture2 = new TextureUniform("inputImageTexture2");
    }

    @Override
    public void loadProgram() {
        // Skips building when a program already exists, so repeated calls keep the same handle and
        // do not leak programs.
        if (program == 0) {
            program = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F4730104DB4D51C5250D40E19334875BC5F81AA363B9596B5F679FA8CE5CAE7F2638A18D135CCFAA72B140FCB850A9CF1CF2FEAA02745F636BE142551490906EF82E68378584F8693FE804D3DF7555CA765D6662906016841A8E28E509BB107DDD8F95AAFC16F2605D5A71E80781A5DFA62E3F03D6BF96DC7EF651B14461DF3E33B9680B4FC149C7E39AF277D3FD76C256D02952967B5A15AA37CF5E9D8C3D384E5AC6004D725A3A2B285EAFD10FA27443471E0DD3B02845973F976EDC2C15680FDF6F8795BFAD6C68B2DBE1DA69AC762867E981E26EB39ACF4E3211265381308C088CE8E3C5544647299C6B5F2F2CDBB07B4E01D586A4256E199862820C141DB6DA1CDF8338E54E72E638B9A815C9C1142CE2CDBA6D9D39874DF1FE36ACE34C7199B1048F11819AD12EC7776EFF22E0FCEC87607486F495D6C5161AC64B5D834898AD7415D02D3E53EF57B3052934600574DA5EBFF34DAD2069C6BA8E6E1E240F",
                    "62C8B26DDB2697F698C497F88EDC3F53A1D01DB15C5DBC577CF62CA9390056338B707964F64FC7652BEEB333B2BAEABECFAADFD436650F2FB2DB09FD02885DDF74CF05BE112B67ED8059C3CD3182DA3C94077EFB02AFB8259684EED7ED600F74FF5A912427470E5387771AF8EB5401D8770252E8471A09D0A5F16C268515D272D2ED5938BE1208A62678DBF6C43ED9F1382A08026D4E85E2D0C28CC540E047BA399CBF3646AF86AAB47251293908D0CD30AF472B6F2A55F01344BDC08F7B4DE5AEB1F735E0CE44517357DAA5D878520914E4AFAD9CB8EC516F9F479A335072F22910CA1B80D37CBAC0967105803DAA2C6FC53EE0647B29F51553EE802F48F852DD95EDDF9D6764EFD81C7F9E5B2E2786FC87D9115E9CDCAF2C4B8C0DB98AC000E835A7BB163822B5673F127376B03079F9CAE98FCF0B3EE7D0C5A5E5EB6E57BB53613F3D598AA09A23889666B090897305F791FF2883FC2C20A08CEC213C965B66AEAB625B420837567A9BB25E60B1D8394B1959FA7BF755B6D7ACD2F792F9A82D8C6DC47FACD54E8C172F630BB680D61B6AE32A3DD7DD38418F82F76C5C5B990AC98CFBCB85B1BA96C8188CE7AB3072A4CF1B34A4E658F08F1AF72271C3E4C3380D28EF8B5AD418D4220DD7557D68970CAEF80E0003FFA733F7505BD889806EF3DAF34FEC41A48A5D8CB97D126A00E7F71475FB3C73AD6506667DC190A60D40309B4D48F3E7459521A170ADA7D9129904F301224CC5B8EBE19F92A31A3D5FE258F1F4AA580C34E78EA59DD763064D2D680D1E2C3D1FA41DD3721F6ADF5D7BCF5091C5DF70CB8EC2F0F8673009E266FB3B3A6E502F078164515F74F0F0E97B0DFEBA36D204CE9529AC49F9160483841A6BC691167E39B08D42474CFC9DCC9FC885E63F8BCEC96F3A3C5BADC6A47896127D3C81FA7FE3405BFAF8BC0E558586DB4B9332EE570A064314E1A88DBCFB451EA13327C28E47681A7B8330AACD863471FB421148DEA5B4296CAC6AB314AE1BFF49C5F285E240E0ED9A6359F06B4F7CAF71D1FDA64925401A732E8362EBDE3F41");
            // These bindings take the new handle, so they must come after creation.
            position.bindProgram(program);
            textureCoordinate.bindProgram(program);
            textureCoordinate2.bindProgram(program);
            inputTexture.bindProgram(program);
            inputTexture2.bindProgram(program);
        }
    }

    @Override
    public void release() {
        // Deletes only a nonzero handle and then zeroes it, so calling this twice is harmless.
        if(program != 0) {
            glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Draws texture and texture2 over a full-screen quad into fbo, using the viewport in vp. The
     * previous contents of fbo are cleared first.
     */
    public void draw(int fbo, int texture, int texture2, int[] vp) {
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
        } else {
            // Makes the program current before the texture bindings below, since sampler uniforms
            // are set on the program in use.
            glUseProgram(program);
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            setViewport(vp);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            this.position.enable(MyGl.createFloatBuffer(MyGl.fullScreenVertices));
            this.textureCoordinate.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
            // Both coordinate attributes get the same standard coordinates, so the two textures
            // are sampled at matching positions.
            this.textureCoordinate2.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
            // Units 0 and 1 are distinct, so the two samplers read different textures; if they
            // used the same unit, the second bind would replace the first.
            this.inputTexture.bindTexture(texture, 0);
            this.inputTexture2.bindTexture(texture2, 1);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Undoes the three enable calls once the draw has been issued.
            this.textureCoordinate.disable();
            this.textureCoordinate2.disable();
            this.position.disable();
        }
    }
}
