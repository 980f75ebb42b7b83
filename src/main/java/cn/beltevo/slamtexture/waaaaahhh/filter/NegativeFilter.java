/*
 * Draws caller-supplied polygons into a framebuffer with one GL program, and with a second program
 * composites an input texture with another texture under a float value. init builds both programs,
 * each behind its own zero check. release deletes both. draw depends only on program and
 * drawNegative only on negativeProgram, so each one logs and returns when its own program is
 * missing. drawNegative never clears its target, so clear is the way to wipe that framebuffer
 * before drawing a new set of shapes.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetFloatUniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

import java.nio.FloatBuffer;

public class NegativeFilter extends BaseFilter {
    /**
     * Handle of the compositing program used by draw; 0 means it is not built.
     */
    private int program = 0;
    /**
     * Handle of the program used by drawNegative, kept apart from program so each one is created
     * and checked on its own.
     */
    private int negativeProgram = 0;
    private Attribute positionAttr = new Attribute("position");
    private Attribute texCoordAttr = new Attribute("inputTextureCoordinate");
    /**
     * The only attribute of the second program; drawNegative fills it from the caller's buffer
     * instead of the shared full-screen quad.
     */
    private Attribute negativePositionAttr = new Attribute("position_negative");
    private TextureUniform inputTexture = new TextureUniform("inputImageTexture");
    private TextureUniform negativeTexture = new TextureUniform("negativeTexture");
    private SetFloatUniform progUniform = new SetFloatUniform("prog");

    @Override
    public void init() {
        // Only negativePositionAttr is bound to this program; every other wrapper is bound to
        // program below.
        if (negativeProgram == 0) {
            negativeProgram = MyGl.createProgram("1A5612BEC7D334704F13E139C2A74DE0715753F5CEB629598BD20E632815CF5A0FFB28D996B61EE48DF4650E4A163A4703E35CE024C6E060B98323F9BD1C82236424F10CB268C2DAC2CEF94186E386FB7ACD087175ECB11D7FA87785AA0BA392D08D658ED091573FA0A8625FB381C542E3469362E684190295C6C0BE4DE2783C",
                    "1A5612BEC7D334704F13E139C2A74DE07485F5115E86DC9093E9E25441B0AAF87793CB0C79BC1EA142C4634AC84C78F5AED9F29DC20230C80A85229B7C4901A9C767FA622C2BB109EB904B982C2D5D251070A5F5A766BA55252AD047491DD384");
            negativePositionAttr.bindProgram(negativeProgram);
        }

        if (program == 0) {
            // The compositing program gets five wrappers: the two quad attributes, both texture
            // samplers and the prog uniform.
            program = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F47D667D029CC205AE641DF333991848141AD3AFC048FE1E8DAF7E0B8A795A8DAA9ED435C312A81211AA29C60C64B578F2F0A3B7CCA9C938DE9AF326E07ABB05DAB8C68A359BD10A8DBA8BAAA23180438DA3D8323283BE860A21582D169FB45C4F08FA8A37CD39A36B638D9353E365D03FDEE861235D5D4738144C0BD4929D14969C8528508B5A8791D238F9E5DBA0DD3DEE281C34F8D450AAD2471F5DFD07EF42C95EC72933BA2E79E8720819007B8CA748C989502DB2FB398D5C72572E40D1FD",
                    "B17E96C669AE21C247AF5D3F69CB46A4331AFBF07ACF0C604EE21A78E49D8B3C515D1AE93EDF30827CC2ECDB454FA0D03BD7AB19C2BA19647843D71B462AC71EDCFB3561B7381AD397BB3BA7CF311A8251E2B50DA1649EAC5B1A16A4A26334FE269627D5B9541785A93F8C6393AE3491EF8962BBD6FD92C095C4A38A44459B5A1D2567FF2CCE09401007432420C73E267CC60D01DA15F709D15E8BFB2F117F10C19EE6416A7BD8A289A4CA1C3E2713186D0D031C73CF24EAE0AC96319F142C8F23B5D65E5008A8A2C8F44B349F770E4549EE3280989985F0185741334DB3087C35DE456C226C7062CFBF524E05BFED9FB3F70C26D84B521EEC9EE840BDA8833B975FF5746E3679577A80CCC661495FAAE1F0A11D9D4607CBADA12A777BB962678787855712136002405F6E156320831173B692454CD472A59A99759EC76882877275023753564A8990BD6348ED1D0979C51BB6D279B26BBE7CFEA89728098BB72CE18481A25206362F7D6372CBC9FBF42976A9AB7AA6E5B8E684782C94258140AC2A965F4A68F7E785BF8253848486B2357E8133B1175DC9BEE079C402392B795F416DD5136D29E79369193DF68D421009AB91A9FDAEBA0BE02F43810EE6CD3DBD2C42CA8BAFEE8613D4B4ACD8C1C5D3CB86C260742867BD3FD4E84DA89FE33F9D41C8F2C30A7734A3598DD9472A985F8D045B98AEC2B3C106D6D45B243F1E0E275A163A1FF9A7A5E2BACE13EA2F296B642B47C9E94C52A1BF6825EEE9D7EA83865FE9D438081B8B32F263BC64FE133833D8489D0E59AA4A2D542A3BD245436676F48B3EC593DACF9B6C258198AB828BD7A106B0D4DC18CE5A2918E3707C146D6040BE3272EF831D15074DA4F70BF70E6629690D4305E2F4802A13EEBBD9D59F31F20A5F77889D8C1360D6F4524F9FE83D97F153CBBC5D851684D321D2E7ADB3D98456C0BFF2F31C6585A9C5E800FB9F5920D99582B92FBEC8F65E068700AC93F3EFCFF44CA61FA64D2128F1C15F80F56EB93843E7BB123BC3A3790288BD664A67A8258870CA7710F06C54636498410CE8A36320B5220B2523575E9101173B9DB923C54776007817CE28DD9743B98997EB9C12111F96F55BC7302BD588BC13A855E167AA15A5DAA577E3B6492785A9D638D9F53A9A12535433FE3892FC68D98A054836A1AD4092D5039E3F8872EA3F0430BFFCF64932A9E6179B4E16B26C6E8AECA74F9C50E2552CDC2A19E276C2B2529446E082686698F22E4C61E5CFC295CDFB7E974ABF72F22596147DF137823607609E2DCC54426ECC1DA1CFC285FD375CB065AA12155739778C7B4A6FE885AA3FC681497D8979F23937265C8928D5A87387CF389379D63B4CF1D26B489F6169D43334732BD9B01446CCCE6123093E71A508140180FBE820746B9FCE46E4063892EC4A442AE6D264D1433B864D96144AAF2142A57D932FAF6720F2C253051571A793F4E788F94EEDFAF517A3F6A986B983952AAAC199E4BB1CB748A9EE1043C7003CD4505C902108E7DBA4B0CF45883F83BEDBDC84C6300D0EED8069DED4CBF8BDD49D44405BC8AF37640E82A9344DCCE6B186000AE4A6994F5AB592FF2E53EE8DB23ABE89F94478B9F2C263F940DE978310E717B03D50C22777F15A80F4A305D300E9C04C6E4677F768801C7969E77E1FCB76291504B905C162F5BCDB8E7A1D042E6B07F230290C24F147865DBF270979254A7F690E3467CBF0313BFB2EAB223ED8A291DF400B714353C6F53C9D76E768C01160A5EEF35F9D1788036B64AEAB80F856E2EBC43E1F2A39E9DDB84FDA4C7779A96BD41A99CCDC0FE845E2761AEAB18561FC28173FCB9BDCB6DD40A367F9F1C60F017260535A8E957314BA8F3F313F3ED566EBF0E035DDF80F4EE7C1291D7FFB5DBB7848EAA363304F9B260E615EC98DB9FC0A271DECF3583A543752165A85D3A57E3442CD870E5E4B2B6DA019C15847F599FA323D01ACF2FD81C63F79B7D8121AB26F0E5B7A19C6C37EBFCC21AB26600FC942CB2352F466C56B91C9C8A2B58CB2A9F1534025F25995B37842320112CF332BA711DCEB915577BFEC22C0AC9EA86D612B07409990CB58480888F481AF11B43CB4595BA9E9950F88DDF6563610EFEE14965B40E3D6CA086C5C929FB17BF44D5044B30FD96D622D19DAEF7E6B5D851DD8264CFCFF6C9C2B141800F396572D9B1BCDB3390303994FBF5AF1ACC671949F4AAF0B9195ACABAA433996315FFA713CB667474FAB2EFB5FE8F182B73B21ED0D74229DD120E886684892B6152AB9151CE05CEBED7D540524A71CAA278771042E030D7EA32479566A71E6BBCF893E39B976C3BDC0C34C881CD0F723CB2B88B764F4C7DF17361FFBBFDFE89D499C8E220CFE9B1D1C8C8313E20577EDCB2BE1C9FCF24C8CFA5F0EF3DFC308C18113976273CA3A4FA5EC258863ED0EC5C9B7EF");
            positionAttr.bindProgram(program);
            texCoordAttr.bindProgram(program);
            inputTexture.bindProgram(program);
            negativeTexture.bindProgram(program);
            progUniform.bindProgram(program);
        }
    }

    @Override
    public void release() {
        // Both handles are deleted and reset to 0, so after release both draw methods refuse to
        // run until init is called again.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (negativeProgram != 0) {
            GLES20.glDeleteProgram(negativeProgram);
            negativeProgram = 0;
        }
    }

    /**
     * negativeTextrue is the second texture the compositing program samples, and prog is passed to
     * the prog uniform as given, with no clamping here.
     */
    public void draw(int fboId, int inputTex, int negativeTextrue,
                     int[] viewPort, float prog) {
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }

        GLES20.glUseProgram(program);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);

        {
            setViewport(viewPort);
            // Unlike drawNegative, this clears the target first, so the output holds only this
            // composite.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            positionAttr.enable(MyGl.createFloatBuffer(MyGl.fullScreenVertices));
            texCoordAttr.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
            // input image on texture unit 0, negative texture on unit 1
            inputTexture.bindTexture(inputTex, 0);
            negativeTexture.bindTexture(negativeTextrue, 1);
            progUniform.setFloat(prog);

            // Four vertices drawn as a triangle strip cover the viewport with the full-screen
            // quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // The quad attributes are disabled after the draw so they stay off for later draws.
            texCoordAttr.disable();
            positionAttr.disable();
        }
    }

    /**
     * Clears color and depth of fboId without setting the viewport, changing the current program
     * or checking that any program exists, so it also works before init; fboId stays bound
     * afterwards.
     */
    public void clear(int fboId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * vertices must hold at least verticesCount positions; they are drawn as one triangle fan, so
     * 5 vertices give 3 triangles that share the first vertex, and fewer than 3 draw nothing.
     */
    public void drawNegative(int fboID, int[] viewPort, FloatBuffer vertices, int verticesCount) {
        if (negativeProgram == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }

        GLES20.glUseProgram(negativeProgram);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboID);

        {
            // There is no glClear here, so each call adds its shape on top of what fboID already
            // holds until clear is called.
            setViewport(viewPort);
            negativePositionAttr.enable(vertices);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, verticesCount);
            // The caller's buffer is detached from the enabled attribute state once the fan is
            // drawn.
            negativePositionAttr.disable();
        }
    }
}
