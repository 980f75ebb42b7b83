/*
 * Holds four shader programs, each drawing into a framebuffer the caller chooses through its own
 * draw overload. create() links every program whose handle is still 0 and binds that program's
 * attributes and uniforms, and release() deletes them and zeroes the handles. The overloads draw a
 * polygon as a triangle fan, a four-vertex quad blended with GL_MAX, a four-vertex quad with
 * blending enabled, and a composite of three textures. Each overload checks only its own handle,
 * so it works without the other programs.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.SetFloatUniform;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

import java.nio.FloatBuffer;

public class EyeMaskProgram extends StrokeRenderer {


  /**
   * Scale and opacity uniforms bound to the smooth program. The secondary pair below uses the same
   * uniform names but separate objects, because each object is bound to one program.
   */
  private SetFloatUniform opacityUniform = new SetFloatUniform("opacity");

  private SetFloatUniform scaleUniform = new SetFloatUniform("scale");

  private SetFloatUniform secondaryOpacityUniform = new SetFloatUniform("opacity");
  private SetFloatUniform secondaryScaleUniform = new SetFloatUniform("scale");

  /**
   * Program handles; 0 means not linked. Each handle is created, checked and deleted independently
   * of the others.
   */
  private int eyesProgramId = 0;

  private int negativeProgramId = 0;
  private int smoothProgramId = 0;
  private int secondaryProgramId = 0;

  /**
   * Each attribute and uniform object is bound to one of the programs in create(). Names repeated
   * across objects refer to variables in different shaders.
   */
  private Attribute positionAttribute = new Attribute("position");
  private Attribute negativePositionAttribute = new Attribute("position_negative");

  private Attribute negativeSmoothPositionAttribute = new Attribute("position_negative_smooth");

  private Attribute secondaryPositionAttribute = new Attribute("position");

  private Attribute texCoordAttribute = new Attribute("inputTextureCoordinate");

  private Attribute secondaryTexCoordAttribute = new Attribute("inputTextureCoordinate");

  private Attribute smoothTexCoordAttribute = new Attribute("inputTextureCoordinate_smooth");
  private Attribute eyesCoordinateAttribute = new Attribute("eyesCoordinate");

  private TextureUniform bgTextureUniform = new TextureUniform("bgTexture");

  private TextureUniform sTextureUniform = new TextureUniform("sTexture");

  private TextureUniform nvTextureUniform = new TextureUniform("nvTexture");
  private SetFloatUniform alphaUniform = new SetFloatUniform("alpha");

  /**
   * Each program is guarded by its own handle check, so a repeat call leaves linked programs alone
   * and, after release(), links them all again. Binding has to follow createProgram because the
   * objects need the new handle.
   */
  @Override public void create() {
    if (negativeProgramId == 0) {
      negativeProgramId = MyGl.createProgram("1A5612BEC7D334704F13E139C2A74DE0715753F5CEB629598BD20E632815CF5A0FFB28D996B61EE48DF4650E4A163A4703E35CE024C6E060B98323F9BD1C82236424F10CB268C2DAC2CEF94186E386FB7ACD087175ECB11D7FA87785AA0BA392D08D658ED091573FA0A8625FB381C542E3469362E684190295C6C0BE4DE2783C",
          "1A5612BEC7D334704F13E139C2A74DE07485F5115E86DC9093E9E25441B0AAF87793CB0C79BC1EA142C4634AC84C78F5AED9F29DC20230C80A85229B7C4901A9C767FA622C2BB109EB904B982C2D5D251070A5F5A766BA55252AD047491DD384");
      negativePositionAttribute.bindProgram(negativeProgramId);
    }

    if (smoothProgramId == 0) {
      smoothProgramId =
          MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA8969887175F4777277259E58A4AF2FDC542C1FB9BDAF707E2999BDDC0FCA932201C36E86161F4FBDE39A2D79824EBC08B5AA421E74978F098F70F6595F174E620F04B944B9B619F6B2674F1276E711D1153D03C6127119248F956D60DCF452184F2D5AEDCF30C0F77D5D299E8F32600045BE5F295C698C1197F46939582DA964602B9A136CF0CAD150A70D602F9DFE47006FCA5BD40422C079C57B825B05F8EF961A6A7B72896FE1440EF6C74CAB88F4E7E3E58CCD1C241C6B297A705A8EDE7EC7088854A390DEF8BAB1DE6FE89E2C93505D9C396BDF616C815D75A7F9B8378A1EF07B88C41A471A5DDE15EE7B8F9ABE550134F4F0066D30B756E9607DCB99BCF9E497E219D98B3725632E71107FBA83591A6178CF",
              "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA8969887175F4777277259E58A4AF2FDC542C1FB9BDAF707E2999BDDC0FCA932201C36E86169197537E36C93F6669EA8BE3756CFB82B15E06F0FCC20C9244747DB8EAF5F2EEDF7140A7F42210F22BA1A99E9023535325693264A98FE6D04C0926325935CF2F7F929387FD86DAE4DAD2541C5CAC1681560861176CF47FE4DA51E75C25DC90184F16DEB104FBE429FE4193B2E117576962E4489A39E589AD1AA9AA4C4D877DC4AD498D6283889CE08398B98E764F3B0739EBFCB6172F972ED3FA78DFE9F09F469D8FAC1F5CA8083BD83DB473388797610AE5AA2D8326C6068FB6C2A30F82AF8A76FF660542A5E2B06E58754D670015FE0188309442B83BA88FF4522E126C4E1442A963DAD713108B7DCB53CD539ADE98A1130861EB193F0B0223CEBE85D66F073BB843CB177944BADBDE8B1749B91B9CB9BE786FF458014DC4BBB7CF0BA1C5D867F18EC76E5E95A5A6E96F1CCFE69354629ACEFF5551981494D085C613A7DE1425BC65835608F18A008FF82126C9D75EAEE8976BE9CC63585B5E712B99A69EAFB5F3CC38A8E4F74D6644AB5C0CBB79A9EAEE92276CEB49CC93F72EAD968AC10576A8EA57058FF64B4073FC8C45949F313BE423D171E90EF1DC1C83222DC3FEA059ECFAE035E384F220A16E6F63566931E3E1ABC37EAE2C65A8A221D212AD094C");
      // Only the position, texture coordinate, scale and opacity bindings belong to the smooth
      // program.
      negativeSmoothPositionAttribute.bindProgram(smoothProgramId);
      smoothTexCoordAttribute.bindProgram(smoothProgramId);
      scaleUniform.bindProgram(smoothProgramId);
      opacityUniform.bindProgram(smoothProgramId);
    }

    if (secondaryProgramId == 0) {
      secondaryProgramId = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F42ACABB243087DE0BD6A14CB83157D6409C27E24B2A64C092FFD3B3218DC6133A86B83566DEBBB5711E9CB840E7A8EF72BE7337C670C13147FE4DC4003693FB1D45C228376ED48983083AE8AF5D3F53118957F5445AF376D38C51F501593AEE7E0B461BF1993761010CF91B99510138D071AC622A77BA7F93134A418B687AE6D2F6B7FFE57C2A61D063F490638B2577A5BEB96047D39B35B1AD99C47026A8A4F4859C77C27DB03C2C414F51B30A6CD3A4AFDE1DEFA7B31CF31E20B0308489C3E22A45A24D4B5EC70602C8378FD512D61E",
          "2176ACB639A24C3AA2169B34D2E1649C2AFEC6D3DE872D4A8E9BCA8969887175C92CFA4F74E7FF87C3071F73F7B8BB20CBEA5C32BCA458622F60BC593172F3EE6D7FF72129550BE5311B64D6AABAF50F86B26815129C2E9C4DB2AF2391EC7D6892D26F29A1F2D7A7DE68BE7F851671C18A3584836F46CEFDACD49A644CDCA24687CCEBD9A1432FF886BCE61C61BE0AFFDA4CB997CA59DA17A0A3A22C857729C69E0B8DCA651530E816E2469B890B967A4E473A49EAB9ED6269FD1452824380B220BEB56E4CCB7955E526472615D8FB0DED3F3F48A0783DA83BC93AED485459FF74688B3DFE2E9372F875807FB7B2F1C201C881D4ECBA92490CF71BF86ED2A2A59EB568ECE43D54539EB383214BE6CF48B04EBC86ECFE3338B5ACE58A10B3CB8E0C1B4F336CDF4C195B068620B41D030B905DAEC5993A68492622AC32E9B15CC89451F8D2446153E3F9511C24577CB28CDAB88119945220D01217431BCB4E78F57CE93F9465604473103BD9984A0D3233180819BE66B34716306872A8AE75F86A559766E6B96A9F82566832029FC7182CEF50D3EE361934E04C12D0C753B7DC9FDAC0894F7507EA379393F3930D821156FF8F74F2D666F0004FD590065E04D9E1A89ECAB196CFB7EBDD1ACAC8496CFCDBD4C5AAA22329B0F6A44564A803429AFD0B910C1863B6DBF3B679A85CE846225D09A25DF977D39A73C7E0E5F993CB817FF2816886D79516AE2C4D0EA3DB8E7BFF52FD7E3006A4D297EFF86D4FE78F8D10E30D9AE22AE766231F961DB331E121F128588758107F567221AF9EEFCD91053EA94931906C44AF98A9B6D63E15D23921EF08C0851EC530221ACD0B7A27B6CB11");
      secondaryPositionAttribute.bindProgram(secondaryProgramId);
      secondaryTexCoordAttribute.bindProgram(secondaryProgramId);
      secondaryOpacityUniform.bindProgram(secondaryProgramId);
      secondaryScaleUniform.bindProgram(secondaryProgramId);
    }

    // The eyes program takes the most bindings: two position and coordinate attributes, the eyes
    // coordinate attribute, three texture samplers and the alpha value.
    if (eyesProgramId == 0) {
      eyesProgramId = MyGl.createProgram("1A5612BEC7D334704F13E139C2A74DE0715753F5CEB629598BD20E632815CF5A0FFB28D996B61EE48DF4650E4A163A472A8227D9D2BCDB250BA350133B6013067A074ED15810F79B6FB0495C156C76430320357FD98AEA12293A5D813815FABD1889814D80292DC1A26B2206C62F26B88520136C0711FA6677CCD214A803678DC35B5B9EE0E29D94E47F8C95EE3B43059EBD8EE308D100B917928F509A0F85DE269F9E04E1AEB71D06562309E834F6E021E6B46E10896A0807A2061F1362D25186F26B0CB990B8274BCFEDFF39F391B1AF52995AA89BD4AFAA99EBBCAC663EA4E8B5EC1AEFFF0E6A45D13E0BF83059F2E1698E760A48D92A9263697EFD12907FAB93A10F3E6A482B8C5BAE9B8BACA06B1C032F9C522243FCC924712D4B4B2B92201858AE1B2C68B302E1273DF1AA9774A7F26D7FBC3405450660FED985C2773EA804A2DDA5E04B9A004E665B72D0259E3766E4CB4FA3F972F76F17A1ADDDCBC4",
          "1A5612BEC7D334704F13E139C2A74DE08EA8D76E3485E59016ED8415ED9588C024CD685BAE89C6F2BF924F642C3895C0FE17D2A98FC4CAAACA296502309A432CA1025E6AABA7EE675A59D220868693E3D29D497507A6C840B6EB9F544B19CD6C1FBCF3053FC1E046669E6EFEFC1F1FB4BEFD842639022E206227877E2DF4956CA2DB54751F8E36B77E9F13E3E945C762E71DFD5B21399885F3D59860D925E31B900AB390BB766080DB2E427F12FC846AF0A2C6CBFBCBD631ACD6863CD3CA9F2781EA0DE3AAF1D56B2D200EE51648A5BA710B52FF0E32E7BF75D3434C8DCBA88BFB3940E99CC75254A930A231F1A77AFD6C9866C0FBF1D29AB5D796D3A1BCF4E489FFECF9F398704116564B08A6BFAD11FD4ED3C2449F4076B40C02388D807D6BAC0BC89CAD6C507B50DB59F565492650F3ED3DAB5266E8BB7E0E623820F61A780C545FC1D41853C9B52B0F8D5CCDEB92BB6DB17A4F2C3EA4A86C9044FA76ED1E0582744185C314046F5434B193FF5BD7C659E477223DF8A13F5E74117CDB342528CE48590061366B7972F2702A5A9AEF1E258F2E881BBB715BCD9A0C5007C2FF0215B4B829A80C757A0D0A95076B6A9373B9C74BE2DF318095D905137E4E666EDE52FCA0F9DCC90AE7EA2FA980BB587AAD9387050DC84A0EB5C225E12BB89988B4FAD06D90D83B98C537A8CD4410031DA200F0184130115738D0422CCF5CA7F3F9E96A8D353CD360016735E39AEE679AB87880BB251C1E263221B9C3BF196F9C071BDAE36ECBCA356E3DCB8FA08D147EC5F694E46A163283B25DADDE56AB95E6220F6EB006B4C83C91788C0CFBE24F098FB455D4CBA42905FAA1CE1A6F631A328D36C5824802B8AFE755A2873C93BF3E9B741E5D103DEED9F28F45B2797A5EFF22FC7AEF65902C1E69B325BE621913DB2C8B3CBF67061E58B934295DC3A0C5CFF27D046D69DF4F0DCC61CA56DF7055DC863D02331C232AE4814BC89DC6537DA5407E11232175A6FDE950852EBA69F61F5032047AE6D2E70E8E070CF5270CB65DDDF76018A340D81C89CDDD0210A6ED9723B7E3F361A16979B32A31560F054021A3A61F53523CA21CF0956E116959EADA");
      positionAttribute.bindProgram(eyesProgramId);
      texCoordAttribute.bindProgram(eyesProgramId);
      bgTextureUniform.bindProgram(eyesProgramId);
      sTextureUniform.bindProgram(eyesProgramId);
      nvTextureUniform.bindProgram(eyesProgramId);
      alphaUniform.bindProgram(eyesProgramId);
      eyesCoordinateAttribute.bindProgram(eyesProgramId);
    }
  }

  /**
   * Resets every program handle to 0 so the next create() links those programs again.
   */
  @Override public void release() {
    // Each handle is checked separately, so a release after a partial create() deletes only the
    // programs that were linked.
    if (negativeProgramId != 0) {
      GLES20.glDeleteProgram(negativeProgramId);
      negativeProgramId = 0;
    }
    if (smoothProgramId != 0) {
      GLES20.glDeleteProgram(smoothProgramId);
      smoothProgramId = 0;
    }
    if (secondaryProgramId != 0) {
      GLES20.glDeleteProgram(secondaryProgramId);
      secondaryProgramId = 0;
    }
    if (eyesProgramId != 0) {
      GLES20.glDeleteProgram(eyesProgramId);
      eyesProgramId = 0;
    }
  }

  /**
   * Smooth-program overload. Scale comes before the vertex buffer here, the reverse of the
   * secondary overload below, so swapping those arguments selects a different program. It draws
   * one quad of four vertices from vertexCoordsBuffer with texture coordinates built from
   * MyGl.standardTexCoords.
   */
  public void draw(int frameBufferHandle, int[] viewport, float scale, FloatBuffer vertexCoordsBuffer, float opacity) {
    if (smoothProgramId == 0) {
      Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
      return;
    }

    GLES20.glUseProgram(smoothProgramId);
    GLES20.glEnable(GLES20.GL_BLEND);
    // GL_MAX blend equation
    GLES20.glBlendEquation(GLES30.GL_MAX);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);

    setViewport(viewport);

    negativeSmoothPositionAttribute.enable(vertexCoordsBuffer);
    smoothTexCoordAttribute.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
    scaleUniform.setFloat(scale);
    opacityUniform.setFloat(opacity);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    // Restores the default additive equation and turns blending off so later draws through other
    // programs are not affected by GL_MAX.
    GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
    GLES20.glDisable(GLES20.GL_BLEND);

    negativeSmoothPositionAttribute.disable();

    smoothTexCoordAttribute.disable();
  }

  /**
   * Secondary-program overload, with the vertex buffer first and then scale and opacity. Blending
   * is enabled with whatever blend function is current, since this method does not set one.
   */
  public void draw(int frameBufferHandle, int[] viewport, FloatBuffer vertexCoordsBuffer, float scale, float opacity) {
    if (secondaryProgramId == 0) {
      Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
      return;
    }

    GLES20.glUseProgram(secondaryProgramId);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);

    setViewport(viewport);

    secondaryPositionAttribute.enable(vertexCoordsBuffer);
    secondaryTexCoordAttribute.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
    secondaryScaleUniform.setFloat(scale);
    secondaryOpacityUniform.setFloat(opacity);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    // Only blending is switched off here. The blend equation stays as it was, which is GL_FUNC_ADD
    // after the smooth overload returns.
    GLES20.glDisable(GLES20.GL_BLEND);

    secondaryPositionAttribute.disable();
    secondaryTexCoordAttribute.disable();
  }

  /**
   * Negative-program overload. It fills a polygon as a triangle fan around the first vertex, so N
   * vertices give N-2 triangles; for example, 6 vertices give 4. It enables no blending itself,
   * and both blending overloads above disable it before returning.
   */
  public void draw(int frameBufferHandle, int[] viewport, FloatBuffer vertexCoordsBuffer, int vertexCount) {
    if (negativeProgramId == 0) {
      Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
      return;
    }

    GLES20.glUseProgram(negativeProgramId);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);

    setViewport(viewport);

    negativePositionAttribute.enable(vertexCoordsBuffer);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);

    negativePositionAttribute.disable();
  }

  /**
   * Eyes-program overload. It samples three textures bound to units 0, 1 and 2 and draws
   * vertexCount vertices as a triangle strip, giving N-2 triangles. Both buffers must hold at
   * least vertexCount vertices.
   */
  public void draw(int frameBufferHandle, int bgTextureId, int sTextureId, int nvTextureId, int[] viewport,
      FloatBuffer vertexCoordsBuffer, FloatBuffer texCoordsBuffer, int vertexCount,float alpha) {
    if (eyesProgramId == 0) {
      Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
      return;
    }

    GLES20.glUseProgram(eyesProgramId);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);

    setViewport(viewport);

    positionAttribute.enable(vertexCoordsBuffer);
    texCoordAttribute.enable(texCoordsBuffer);
    bgTextureUniform.bindTexture(bgTextureId, 0);
    sTextureUniform.bindTexture(sTextureId, 1);
    nvTextureUniform.bindTexture(nvTextureId, 2);
    alphaUniform.setFloat(alpha);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

    // Disables the two attributes enabled above so they do not stay enabled for later draws.
    texCoordAttribute.disable();

    positionAttribute.disable();
  }

  /**
   * A square centered on the origin, spanning -0.5 to 0.5 on both axes. The order is (-x,-y),
   * (+x,-y), (-x,+y), (+x,+y), so a four-vertex triangle strip draws triangles (0,1,2) and (1,2,3)
   * and covers the square.
   */
  public static final float[] QUAD_VERTICES = {
      -0.5F, -0.5F, // 0
      0.5F, -0.5F, // 1
      -0.5F, 0.5F, // 2
      0.5F, 0.5F, // 3
  };
}
