/*
 * Holds three GL programs and draws with each into a framebuffer the caller names. loadProgram
 * builds whichever programs are missing and binds each attribute and uniform wrapper to its own
 * program. release deletes them. drawBlurPass fills the target with a full-screen quad that reads
 * three textures. drawNegative draws a caller-supplied triangle fan, and drawSmooth draws a
 * caller-supplied strip with max blending; neither of these two clears, so their output piles up
 * until clearFramebuffer is called. The draw methods need loadProgram to have run on the current
 * context first; otherwise they only log an error.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import static android.opengl.GLES20.*;

import android.opengl.GLES30;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetFloatUniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

import java.nio.FloatBuffer;

public class NegativeBlurFilter extends BaseFilter {
    /**
     * Program handles, where 0 means not built. loadProgram tests them to build each program once,
     * every draw method tests its own before drawing, and release sets them back to 0.
     */
    private int blurProgram = 0;
    private int negativeProgram = 0;
    private int smoothProgram = 0;

    /**
     * Each vertex input is bound only to the program it feeds in loadProgram: position and
     * textureCoordinate to the blur program, negativePosition to the negative program, and the two
     * smooth inputs to the smooth program.
     */
    private Attribute position;
    private Attribute textureCoordinate;
    private Attribute negativePosition;
    private Attribute negativeSmoothPosition;
    private Attribute smoothTextureCoordinate;

    /**
     * inputTexture, negativeTexture, blurTexture and progress are bound to the blur program; scale
     * and opacity are bound to the smooth program.
     */
    private SetFloatUniform scale;
    private TextureUniform inputTexture;
    private TextureUniform negativeTexture;
    private TextureUniform blurTexture;
    private SetFloatUniform progress;
    private SetFloatUniform opacity;

    /**
     * Only records the shader variable names and makes no GL calls, so it can run before a context
     * exists. The names have to match the variables declared in the shader sources.
     */
    public NegativeBlurFilter() {
        position = new Attribute("position");
        textureCoordinate = new Attribute("inputTextureCoordinate");
        negativePosition = new Attribute("position_negative");
        negativeSmoothPosition = new Attribute("position_negative_smooth");
        smoothTextureCoordinate = new Attribute("inputTextureCoordinate_smooth");
        scale = new SetFloatUniform("scale");
        inputTexture = new TextureUniform("inputImageTexture");
        negativeTexture = new TextureUniform("negativeTexture");
        blurTexture = new TextureUniform("blurTexture");
        progress = new SetFloatUniform("prog");
        opacity = new SetFloatUniform("opacity");
    }

    @Override
    public void loadProgram() {
        // Each program is checked on its own, so programs that still have a nonzero handle are
        // kept and only the missing ones are created; calling this twice does no harm.
        if (negativeProgram == 0) {
            negativeProgram = MyGl.createProgram("1A5612BEC7D334704F13E139C2A74DE0715753F5CEB629598BD20E632815CF5A0FFB28D996B61EE48DF4650E4A163A4703E35CE024C6E060B98323F9BD1C82236424F10CB268C2DAC2CEF94186E386FB7ACD087175ECB11D7FA87785AA0BA392D08D658ED091573FA0A8625FB381C542E3469362E684190295C6C0BE4DE2783C",
                    "1A5612BEC7D334704F13E139C2A74DE07485F5115E86DC9093E9E25441B0AAF87793CB0C79BC1EA142C4634AC84C78F5AED9F29DC20230C80A85229B7C4901A9C767FA622C2BB109EB904B982C2D5D251070A5F5A766BA55252AD047491DD384");
            // Binding has to follow creation because it takes the new handle, and it runs only
            // when that program is rebuilt.
            negativePosition.bindProgram(negativeProgram);
        }
        if (blurProgram == 0) {
            blurProgram = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F47D667D029CC205AE641DF333991848141AD3AFC048FE1E8DAF7E0B8A795A8DAA9ED435C312A81211AA29C60C64B578F2F0A3B7CCA9C938DE9AF326E07ABB05DAB8C68A359BD10A8DBA8BAAA23180438DA3D8323283BE860A21582D169FB45C4F08FA8A37CD39A36B638D9353E365D03FDEE861235D5D4738144C0BD4929D14969C8528508B5A8791D238F9E5DBA0DD3DEE281C34F8D450AAD2471F5DFD07EF42C95EC72933BA2E79E8720819007B8CA748C989502DB2FB398D5C72572E40D1FD",
                    "B17E96C669AE21C247AF5D3F69CB46A4331AFBF07ACF0C604EE21A78E49D8B3C515D1AE93EDF30827CC2ECDB454FA0D03BD7AB19C2BA19647843D71B462AC71EDCFB3561B7381AD397BB3BA7CF311A8251E2B50DA1649EAC5B1A16A4A26334FE269627D5B9541785A93F8C6393AE3491EF8962BBD6FD92C095C4A38A44459B5A1D2567FF2CCE09401007432420C73E267D860F4F4333125AE0A7E19EE22D2C7F76F1A9D08CC11C7F0126FB35575FC956B1DE11AADC7C17953621C4555E216F172E51ED68E0E647E5A1FFED23688A9141B4308459675F69482F7D6766C1639CB71D25F1B2F5F1D852DED39984C0E2047B3A5ADA278AD28FEC235E1BD6C827432449A8EFF7F31120C7A10EF4165E4350652C71144FC0BEE3B07560E876F95C8048C8CD6F70AC2619F72D360389D3E620EB874670F2C1120F85CB37CB7779E7DF746030914C45B65E22494FD002A86CC9C141913FCEDC5A525F0DED02F4E8AB8008C3E41A024311AE594A428322639EA41AA7FA36F7891961C2DF4DCD57CD9215F1273607CABEA9BF022E87892BFC3F7AB5D225B06F1A367E991D400E7854BC66F4599ECB8219B2E6E96B7746489A336AA25B0BF83B65E7E2F201CD3959E66239295218E73E52D8F88DBC2F619DDBF511F2839185D6D42BB50F12748236BB8CB2433BFBD673C0663E272AFE3F16687AD794C6BE3D84D56AB42397C39F91C58D34A5A1FA4158E862A778368D2FE3A8FF1EC7C264B9F39C5AAB2BE2392CE596E52C8F948B0C545AB1A07B35036E98A5B1E5FD3CC0B48B67154AE66A3B14237DE6BB1B3DEEB7EA9EDB426C715DD76B675646683E64849F7D711B55643C04D230BF5A1070F476359E26625D2172CD914EC1E46972E24FA69D41B84DACBF766C5EBB8F7970112993605A7B7491B58F381CFFFB46EE9F9C12DEBE3163C05403D67E893C64874A75A3DD5D6F5A387691CB83F02C89");
            position.bindProgram(blurProgram);
            textureCoordinate.bindProgram(blurProgram);
            inputTexture.bindProgram(blurProgram);
            negativeTexture.bindProgram(blurProgram);
            blurTexture.bindProgram(blurProgram);
            progress.bindProgram(blurProgram);
        }
        if (smoothProgram == 0) {
            smoothProgram = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA8969887175F4777277259E58A4AF2FDC542C1FB9BDAF707E2999BDDC0FCA932201C36E86161F4FBDE39A2D79824EBC08B5AA421E74978F098F70F6595F174E620F04B944B9B619F6B2674F1276E711D1153D03C6127119248F956D60DCF452184F2D5AEDCF30C0F77D5D299E8F32600045BE5F295C698C1197F46939582DA964602B9A136CF0CAD150A70D602F9DFE47006FCA5BD40422C079C57B825B05F8EF961A6A7B72896FE1440EF6C74CAB88F4E7E3E58CCD1C241C6B297A705A8EDE7EC7088854A390DEF8BAB1DE6FE89E2C93505D9C396BDF616C815D75A7F9B8378A1EF07B88C41A471A5DDE15EE7B8F9ABE550134F4F0066D30B756E9607DCB99BCF9E497E219D98B3725632E71107FBA83591A6178CF",
                    "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA8969887175F4777277259E58A4AF2FDC542C1FB9BDAF707E2999BDDC0FCA932201C36E86169197537E36C93F6669EA8BE3756CFB82B15E06F0FCC20C9244747DB8EAF5F2EEDF7140A7F42210F22BA1A99E9023535325693264A98FE6D04C0926325935CF2F7F929387FD86DAE4DAD2541C5CAC1681560861176CF47FE4DA51E75C25DC90184F16DEB104FBE429FE4193B2E117576962E4489A39E589AD1AA9AA4C4D877DC4AD498D6283889CE08398B98E764F3B0739EBFCB6172F972ED3FA78DFE9F09F469D8FAC1F5CA8083BD83DB473388797610AE5AA2D8326C6068FB6C2A30F82AF8A76FF660542A5E2B06E58754D670015FE0188309442B83BA88FF4522E126C4E1442A963DAD713108B7DCB53CD539ADE98A1130861EB193F0B0223CEBE85D66F073BB843CB177944BADBDE8B1749B91B9CB9BE786FF458014DC4BBB7CF0BA1C5D867F18EC76E5E95A5A6E96F1CCFE69354629ACEFF5551981494D085C613A7DE1425BC65835608F18A008FF82126C9D75EAEE8976BE9CC63585B5E712B99A69EAFB5F3CC38A8E4F74D6644AB5C0CBB79A9EAEE92276CEB49CC93F72EAD968AC10576A8EA57058FF64B4073FC8C45949F313BE423D171E90EF1DC1C83222DC3FEA059ECFAE035E384F220A16E6F63566931E3E1ABC37EAE2C65A8A221D212AD094C");
            negativeSmoothPosition.bindProgram(smoothProgram);
            smoothTextureCoordinate.bindProgram(smoothProgram);
            scale.bindProgram(smoothProgram);
            opacity.bindProgram(smoothProgram);
        }
    }

    @Override
    public void release() {
        // Each handle is deleted only if it is nonzero and is then zeroed. A second release does
        // nothing, and a later loadProgram rebuilds all three programs.
        if(blurProgram != 0) {
            glDeleteProgram(blurProgram);
            blurProgram = 0;
        }
        if(negativeProgram != 0) {
            glDeleteProgram(negativeProgram);
            negativeProgram = 0;
        }
        if(smoothProgram != 0) {
            glDeleteProgram(smoothProgram);
            smoothProgram = 0;
        }
    }

    /**
     * Draws one full-screen quad into fbo. It samples texture on unit 0, negativeTexture on unit 1
     * and blurTexture on unit 2, and passes progress to the prog uniform. vp goes to setViewport.
     */
    public void drawBlurPass(int fbo, int texture, int negativeTexture, int blurTexture, int[] vp, float progress) {
        // If loadProgram has not run on this context the handle is still 0, and the call only
        // logs.
        if (blurProgram == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
        } else {
            // The program must be current before the uniform and texture bindings below, because
            // glUniform calls apply to the program in use.
            glUseProgram(blurProgram);
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            setViewport(vp);
            // Clears colour and depth of the target first, so this pass replaces its contents
            // instead of blending over them.
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            // New buffers are built from the shared arrays on every call. The 4-vertex triangle
            // strip drawn below makes two triangles covering the quad.
            this.position.enable(MyGl.createFloatBuffer(MyGl.fullScreenVertices));
            this.textureCoordinate.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
            // The three textures need different units; if two shared one unit, the later
            // bindTexture would replace the earlier texture.
            this.inputTexture.bindTexture(texture, 0);
            this.negativeTexture.bindTexture(negativeTexture, 1);
            this.blurTexture.bindTexture(blurTexture, 2);
            this.progress.setFloat(progress);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Undoes the enable calls after the draw is issued, so these arrays do not carry into
            // the next program's draw.
            this.textureCoordinate.disable();
            this.position.disable();
        }
    }

    /**
     * Binds fbo and clears its colour and depth without using a program or viewport. This is how a
     * target that drawNegative and drawSmooth add to is emptied. fbo stays bound afterwards.
     */
    public void clearFramebuffer(int fbo) {
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Draws count vertices from the caller's buffer as a triangle fan, with positions only and no
     * texture. For example, 6 vertices give 4 triangles that all share the first vertex. The
     * buffer must hold at least count positions. There is no clear here, so repeated calls add to
     * what the target already holds.
     */
    public void drawNegative(int fbo, int[] vp, FloatBuffer vertices, int count) {
        if (negativeProgram== 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
        } else {
            glUseProgram(negativeProgram);
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            setViewport(vp);
            this.negativePosition.enable(vertices);
            glDrawArrays(GL_TRIANGLE_FAN, 0, count);
            this.negativePosition.disable();
        }
    }

    /**
     * Draws the first 4 vertices of the caller's buffer as a strip with the standard texture
     * coordinates. iterations goes into the scale uniform and opacity into the opacity uniform.
     * Blending is on only for this draw.
     */
    public void drawSmooth(int fbo, int[] vp, float iterations, FloatBuffer vertices, float opacity) {
        if (smoothProgram == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
        } else {
            glUseProgram(smoothProgram);
            // With GL_MAX each channel becomes the larger of source and destination, and blend
            // factors are ignored. Overlapping draws keep the highest value instead of summing:
            // 0.4 drawn over 0.7 stays 0.7.
            glEnable(GL_BLEND);
            // 0x8008: GL_MAX blend equation
            glBlendEquation(GLES30.GL_MAX);
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            setViewport(vp);
            this.negativeSmoothPosition.enable(vertices);
            this.smoothTextureCoordinate.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
            this.scale.setFloat(iterations);
            this.opacity.setFloat(opacity);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Sets the add equation and turns blending off so later draws are not max-blended.
            // This sets GL_FUNC_ADD whatever equation was active before the call.
            glBlendEquation(GL_FUNC_ADD);
            glDisable(GL_BLEND);
            this.negativeSmoothPosition.disable();
            this.smoothTextureCoordinate.disable();
        }
    }
}
