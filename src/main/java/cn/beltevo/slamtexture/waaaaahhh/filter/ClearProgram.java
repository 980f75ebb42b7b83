/*
 * Fills a framebuffer's viewport with one solid color. create() links a shader program once and
 * binds the position and texture-coordinate attributes and the color uniform to it. draw() then
 * selects that program and framebuffer and clears color and depth. release() deletes the program
 * so a later create() can link it again.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetVec4Uniform;

public class ClearProgram extends BaseFilter {

  /**
   * Handle of the linked program; 0 means not yet created or already released, and all three
   * methods check it before acting.
   */
  private int programId = 0;

  private Attribute positionAttribute = new Attribute("position");
  private Attribute texCoordAttribute = new Attribute("inputTextureCoordinate");
  private SetVec4Uniform colorUniform = new SetVec4Uniform("color");

  @Override public void create() {
    if (programId == 0) {
      programId = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF1DF1DD921508985B1E2D77812DE377BAD3AEA3B5F1A73B01F8A8422480D85AEFE11A2F4D6A308310840909BD663AC5021B6828CE80B1776EB89965E88BC3BB9BA07F866FF368BFD5672F6DF658EFF0F93249558326A383A8CB7E11297B3FD33954253A52150F4148BC3F93E4B37CA5103799E27A7CB080079B5DEC612849F0D3C75426D96F19BEA40977A0CEBD4E0776D9E0792FCFE3A2F030F7870FB32608514377C57103E5096639E7565656D1B0C6870E34806686DDC187D982CAACF2C9A9DE0F62A8872CC98C702CFEA01310DE01D1CF76F324187C12E6E94E71E76BB24F7D01447F1F70BD93D9A0B72E5D9EE8E7",
          "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA8969887175C92CFA4F74E7FF87C3071F73F7B8BB20CBEA5C32BCA458622F60BC593172F3EE6D2A547576A4AE946C846A3D75C447B89FD1D27B7D93A653B7B94AA4336B131245FA9CD83299F830EDE0E8ABB351881672400BAB60AE5164BB4439C8113D30BF613EC696CE1E2C493E2E1CEA06D5425E");
      colorUniform.bindProgram(programId);
      positionAttribute.bindProgram(programId);
      texCoordAttribute.bindProgram(programId);
    }
  }

  @Override public void release() {
    if (programId != 0) {
      GLES20.glDeleteProgram(programId);
      programId = 0;
    }
  }

  /**
   * The color array must hold at least four entries, read as red, green, blue and alpha. A call
   * made before create() only logs an error and returns without touching GL state.
   */
  public void draw(int frameBufferHandle, int[] viewport,float[] color) {
    if (programId == 0) {
      Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
      return;
    }

    GLES20.glUseProgram(programId);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);

    setViewport(viewport);

    GLES20.glClearColor(color[0], color[1], color[2], color[3]);

    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    // Restores the clear color to transparent black so later glClear calls elsewhere do not
    // inherit the color passed to this method.
    GLES20.glClearColor(0f, 0f, 0f, 0f);
  }
}
