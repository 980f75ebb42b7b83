/*
 * Runs one directional blur pass over a texture by drawing a full-screen quad into a framebuffer,
 * using a GL program built once in init. drawHorizontal and drawVertical both go through drawPass,
 * and the only difference between them is the unit direction vector it uploads. init creates the
 * program handle and binds the attribute and uniform wrappers to it. That must happen before any
 * pass, or drawPass logs an error and draws nothing. release deletes the program and resets the
 * handle to 0, so init can build it again.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetVec2Uniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

public class DirectionalBlurFilter extends BaseFilter {
    /**
     * Zero means no program exists; init, release and drawPass all test this value to decide
     * whether to create, delete or refuse to draw.
     */
    private int program = 0;
    private Attribute positionAttr = new Attribute("position");
    private Attribute texCoordAttr = new Attribute("inputTextureCoordinate");
    private TextureUniform inputTexture = new TextureUniform("inputImageTexture");
    private SetVec2Uniform directionUniform = new SetVec2Uniform("direction");
    private SetVec2Uniform resolutionUniform = new SetVec2Uniform("resolution");

    @Override
    public void init() {
        // Because of the zero guard, repeated init calls do nothing: the program is built and the
        // wrappers bound only once until release resets the handle.
        if (program == 0) {
            program = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F4730104DB4D51C5250D40E19334875BC5F81AA363B9596B5F679FA8CE5CAE7F26DB42485A5D6AED997F4730F0F4B8938B46B3A7354F10D7E64683789610528B2937CE20DD2B0DB2E6360E0A0BF8D42B0ECBC3788EF24385811F0723AA4A2ED0C5573E031A97B0E6DCF71F09170E2323D8F43D55D6D796F43D67236B275C0E3F5B20C57B359C96875AB8CCC872FD6C8956A1190A9318D431B4A681EA561223CAEEC70AF302EFBF6A26265FDCD466A909A689080CB5DA962C1A0CC145CA5C3B0ABD",
                    "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA8969887175C1B42F874CE2E7896B4CE9B7CF41D6404816CDE9C3FED8AFFF74A2FB1B5837D25F2BBE6010E0692B9B7A5766A3214C8336DF727C9670FB75FAF879F22F0B4B6EF2A9F1929B600B0ECA8F65264441854B6F28A7BE8BBAFB2DC88655F179C4B479894D36630A4BA8DA73A214C26248085F135FE50B46009BA5EB1B50321621715BF793CC3699A857786984A06B6BEF0D5F196A5CA88833CA9C915323CBB0B4146D25DE8F29E057347C20D1AD80D3695FD5277E773B786B94C697308A776D719F75C1588B584F627C486021C562A85D944449A89630A8C74D5B97BC89FEF94967FF38AFDDB4B6B6FA30381342B3EB25D09F240E41427E910BB2AA9A642DB289D85598A4FC9DFF271908C372123DBD83EFF9EA7FEA28B66E125FC2ADEC6FDDF0BE63EF79CAE27AF3FF2A39A4134A601E1EAF2CF7A7B8CFB5C27D3C359EA6A01A45F7BC9FE9CBC75CD521A693D51CA5F3BB0AD44762EDE5CFCCD4BF45C0954F92D75D15C6EE2D2E90C158272F6400706B0EE822FF804B0C45795E8BD51D8F5B515EF6ADDD3CA17B44DCA130F244C2D7CA9706F880F00E00C00034B060FC89DBB3355E64817D0F96F5D832D8E8EE2EAF011D33CD85960ADB1024AAE65CF246020ACFBCFF81AB9ABB9D01C28AECECD946E78CB8ACC2FCA0F1288DF0869876F498E190D5EB0ADEBC8029482F90B7AAACB14385B54BFD14B019C1CD30E7FE64FD2F7A52FAAFF6AEE4EA137E41B348B1A359F8E0EA217055C9DFC817C21DDE3BD151BCED2F794F75D9E3D6E7DC2E16524AEC4247F093CC24F812342C9C4803AF992272A5E289F827A20905CAF6C823AE75EAFDBEC8B0B78DB8C7F828BAA113741B57E8D262C3BA9C5F55A22D4BB52E2AB6522C1B1556ABF95648DAC85C26F46581B9095871823CFC932DD33DD1B4EEEA8AC1397159936476427D7DAEE2CAF41056697FE71D29196AD007E3803F2D74EDB47F96EC4C64B48CF01A9CB65863769EC865ADFADFF32B626C01642C6FB68A1C664560321CEA39772D5E36CE968F4337497B1B78DA9E60F339C7DF50C32DB1BECBB7DF241B9FC2271E99A4DC3BE0F37A4D2224C1F2C33E33EF891BADC3F932AF04E22B5851EF81A93B36D6F9CAAA797BA11F08AC70963A1B5C51E59643A55110361CB3112E61E5B7C4EDB5EBA582B42E983DEA6B4D");
            // The wrappers get the handle only after it is created, so every later enable,
            // bindTexture or setVec2 call in drawPass acts on this program.
            positionAttr.bindProgram(program);
            texCoordAttr.bindProgram(program);
            inputTexture.bindProgram(program);
            directionUniform.bindProgram(program);
            resolutionUniform.bindProgram(program);
        }
    }

    @Override
    public void release() {
        if (program != 0) {
            // Resetting program to 0 after deletion makes drawPass refuse to use the deleted
            // handle and lets a later init rebuild it.
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    public void drawHorizontal(int fboId, int inputTex, int[] inputRenderSize, int[] viewPort) {
        drawPass(fboId, inputTex, inputRenderSize, viewPort, false);
    }

    public void drawVertical(int fboId, int inputTex, int[] inputRenderSize, int[] viewPort) {
        drawPass(fboId, inputTex, inputRenderSize, viewPort, true);
    }

    private void drawPass(int fboId, int inputTex, int[] inputRenderSize, int[] viewPort, boolean isVertical) {
        Math.max(inputRenderSize[0], inputRenderSize[1]);
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
            return;
        }
        GLES20.glUseProgram(program);
        // Binding fboId before setViewport and glClear makes both apply to that target; an fboId
        // of 0 targets the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);

        {
            setViewport(viewPort);
            // The target is cleared on every pass, so nothing left from an earlier pass survives
            // outside what this quad draws.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            positionAttr.enable(MyGl.createFloatBuffer(MyGl.fullScreenVertices));
            texCoordAttr.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
            // The input image is sampled from texture unit 0.
            inputTexture.bindTexture(inputTex, 0);
            // The array starts as zeros, so setting one component gives (1,0) for the horizontal
            // pass or (0,1) for the vertical one.
            float[] direction = new float[2];
            if (!isVertical)
                direction[0] = 1;
            else
                direction[1] = 1;
            directionUniform.setVec2(direction);
            float[] resolution = new float[2];
            // Each component is the size minus one, floored at 1 so it never reaches zero or goes
            // negative: a 1080x1920 input gives (1079, 1919), while a width of 1 or 0 gives 1.
            resolution[0] = Math.max(1, inputRenderSize[0] - 1);
            resolution[1] = Math.max(1, inputRenderSize[1] - 1);
            resolutionUniform.setVec2(resolution);

            // Four vertices drawn as a triangle strip form the full-screen quad from
            // MyGl.fullScreenVertices.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Both attributes are disabled after the draw, so no vertex arrays from this pass stay
            // enabled for the next filter.
            texCoordAttr.disable();
            positionAttr.disable();
        }
    }
}
