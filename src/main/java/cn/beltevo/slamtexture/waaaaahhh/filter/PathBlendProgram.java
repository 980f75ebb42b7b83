/*
 * Draws a quad that combines a background texture, a path texture and a solid color into a
 * framebuffer through one shader program. create() links the program once and binds its two
 * attributes, its color uniform and its two texture uniforms. draw() clears the target, uploads
 * the color, binds both textures and draws. release() deletes the program so create() can link it
 * again.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.graphics.Color;
import android.opengl.GLES20;
import android.support.annotation.ColorInt;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetVec4Uniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

import java.nio.FloatBuffer;

public class PathBlendProgram extends BaseFilter {

  /**
   * Program handle; 0 means not linked, and draw() then logs an error and returns.
   */
  private int programId = 0;


  private SetVec4Uniform colorTextureUniform = new SetVec4Uniform("colorTexture");

  private   Attribute positionAttribute = new Attribute("position");
  private Attribute texCoordAttribute = new Attribute("inputTextureCoordinate");

  private TextureUniform pathTextureUniform = new TextureUniform("pathTexture");

  private TextureUniform bgTextureUniform = new TextureUniform("bgTexture");

  /**
   * Scratch array for the normalized color, overwritten on every draw rather than created per
   * call.
   */
  private final float[] colorVector = new float[4];


  @Override public void create() {
    if (programId == 0) {
      programId = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F47D667D029CC205AE641DF333991848141AD3AFC048FE1E8DAF7E0B8A795A8DAA9ED435C312A81211AA29C60C64B578F2F0A3B7CCA9C938DE9AF326E07ABB05DAB8C68A359BD10A8DBA8BAAA23180438DA3D8323283BE860A21582D169FB45C4F08FA8A37CD39A36B638D9353E365D03FDEE861235D5D4738144C0BD4929D14969C8528508B5A8791D238F9E5DBA0DD3DEE281C34F8D450AAD2471F5DFD07EF42C95EC72933BA2E79E8720819007B8CA748C989502DB2FB398D5C72572E40D1FD",
          "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA89698871750B39E11FE2D733383462FF819586170BDEC37D63BE57F7DDF4ACAA966ED43C276FC04644BAF70BC24A67E132FC1C624DDD23DCC074B6ADB6696A3B705DF06C44C65DBA8C98EF31D4CA149794834953F0B39D0EE7C35523B28AAB527DDC5C9AEE26F2EF0D39BC9BE150898750C01BCD27D3E2B6D4833ABBA7152693489B8C3349E91A55D4C263E1821B616A7E6183B1C6FF9BBCA6F6B70498DC6C24E1405CEF0D4FF8EDB6A47AB084CE7EC38535A855CDF4E45C4491F27843BB9136A4F3F7C01756F669A41905750A38F0604E7F808019FCB0A21280C43839D8B3E610041914706F1B3A08E0174E2C909FEA80C38A8A0FCD980DF0E14AE19F5F1D7FB9156D70242EBC5D2D7C7FD4D0C96815C117A85E16237DE5922ADA030E41ED5734C2E89024DA6475D6B67A8FBA67738A93AC22CFFECE5C4865CB29853D1E55580265323A4950D6B91BFE6AD51780AD09D123C2942D4897FA3ABB5176A302D3037E3AA6F1F447ED03A232AD6A75BD454EF3CE2CDAE15E8725C6C3B3218E61BF0C47B1A93DCB6462B44C2A90D4A0B5816436DACFA7DA66AB6658549CEF1105994CC18CA38E460629F015974AAF604B27BDFF88A651D429E8A16612602D4AFF4E351386D2AFA3F0B5BCDAF6EF1AB5ED5C3F322AF63E75C7E338255442F6705FF67331FAE6D52B07CC6DD258E5A79A9A36C752095CE8C8B910BBFAB53E52264D0C7306AFE01EC8E1CB0DF601E3FD530F696B3437FE3F41952BD4750D51B69DB91FD99D7D55661F7F4AC1C329ABA03B44DF060F6FC280B616DD5594C380E3AEB84DEC34AB14EFB9E966CB693179030117F21E936D9EC830A2BD93D8B0B62AE0BC4F1517B71CB739F02C7CF6BAF868EF097503BE0FFC419A90B68BB446463D456AB0F128BE893C3BCDBE28EA5F51F2D5578E5908AF79D0FC");
      positionAttribute.bindProgram(programId);
      texCoordAttribute.bindProgram(programId);

      colorTextureUniform.bindProgram(programId);

      pathTextureUniform.bindProgram(programId);

      bgTextureUniform.bindProgram(programId);


    }
  }

  @Override public void release() {
    if (programId != 0) {
      GLES20.glDeleteProgram(programId);
      programId = 0;
    }
  }

  /**
   * Synchronized, so concurrent calls on one instance cannot interleave their writes to the shared
   * colorVector. The vertex and texture-coordinate buffers must each hold at least four vertices,
   * because the strip below always draws four.
   */
  public synchronized void draw(int frameBufferHandle, @ColorInt int color, int bgTextureId, int pathTextureId,
      int[] viewport, FloatBuffer vertexBuffer,FloatBuffer texCoordsBuffer) {
    if (programId == 0) {
      Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
      return;
    }


    GLES20.glUseProgram(programId);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);

    setViewport(viewport);

    // Clears the bound framebuffer to whatever clear color is current before drawing, discarding
    // its previous contents. ClearProgram.draw leaves that clear color at transparent black.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


    positionAttribute.enable(vertexBuffer);
    texCoordAttribute.enable(texCoordsBuffer);
    // Splits the ARGB int into channels scaled to 0..1. For example, 0x80FF4000 gives red 1.0,
    // green 64/255 ≈ 0.251, blue 0.0 and alpha 128/255 ≈ 0.502.
    colorVector[0] = Color.red(color) / 255f;
    colorVector[1] = Color.green(color) / 255f;
    colorVector[2] = Color.blue(color) / 255f;
    colorVector[3] = Color.alpha(color) / 255f;
    colorTextureUniform.setVec4(colorVector);
    // The background uses unit 0 and the path uses unit 1. These units must differ, or the second
    // bind would replace the first texture for both samplers.
    bgTextureUniform.bindTexture(bgTextureId, 0);
    pathTextureUniform.bindTexture(pathTextureId, 1);
    MyGl.checkGlError("hehehe");
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    // Disables both attributes enabled above so later programs do not inherit them.
    texCoordAttribute.disable();
    positionAttribute.disable();

  }
}
