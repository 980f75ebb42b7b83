/*
 * Draws one texture over a full-screen quad into a given framebuffer. loadProgram builds the
 * program once and binds the position, coordinate and sampler wrappers to it. draw clears the
 * target and renders, and release deletes the program. draw only logs if loadProgram has not run
 * on the current context.
 */
package cn.beltevo.slamtexture.waaaaahhh.filter.basic;

import static android.opengl.GLES20.*;

import android.util.Log;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.filter.BaseFilter;
import cn.beltevo.slamtexture.waaaaahhh.entity.Attribute;
import cn.beltevo.slamtexture.waaaaahhh.entity.TextureUniform;

public class PassThroughFilter extends BaseFilter {
    /**
     * 0 means not built; loadProgram, draw and release check or reset it.
     */
    private int program = 0;

    private Attribute position;
    private Attribute textureCoordinate;

    private TextureUniform inputTexture;

    public PassThroughFilter() {
        position = new Attribute("position");
        textureCoordinate = new Attribute("inputTextureCoordinate");
        inputTexture = new TextureUniform("inputImageTexture");
    }

    @Override
    public void loadProgram() {
        // Builds only when no program exists, so repeated calls keep one program; the three
        // bindings must follow creation because they use the new handle.
        if (program == 0) {
            program = MyGl.createProgram("2176ACB639A24C3AA2169B34D2E1649CEB8EEB400605268D02086BED5CB514FF387E16BBC73B3276B879822EC60EFA9EC348AB15A579738E43D85FEB6A87E2F4730104DB4D51C5250D40E19334875BC5F81AA363B9596B5F679FA8CE5CAE7F26DB42485A5D6AED997F4730F0F4B8938B46B3A7354F10D7E64683789610528B2937CE20DD2B0DB2E6360E0A0BF8D42B0ECBC3788EF24385811F0723AA4A2ED0C5573E031A97B0E6DCF71F09170E2323D8F43D55D6D796F43D67236B275C0E3F5B20C57B359C96875AB8CCC872FD6C8956A1190A9318D431B4A681EA561223CAEEC70AF302EFBF6A26265FDCD466A909A689080CB5DA962C1A0CC145CA5C3B0ABD",
                    "62C8B26DDB2697F698C497F88EDC3F53A1D01DB15C5DBC577CF62CA9390056338B707964F64FC7652BEEB333B2BAEABECB581EC51CB3DD98F6005BD93FC7EB5AB6279E74BDC36A419F852A348A47941E8116D438CE95B9F73128E612BBC72F38B08FF6741343B5591F5D13C5E3B3329CDE456F235F29F965514314AB10319D5E20B556B1DBFFE56086F23C512E254DA3EC40D851FB08EF8CBFC88161514C326CED483D335FAFFE1CCABD714F422810567A802B8CDE43EEADE440853F6D4BB60F679932F96C2D5AE417F9B31CE91E0C911DEFFE57F2B0D84B75A60C300DD52949E370928AC21E6A634CE9B5A2D6352F8D4B5CD876B53B92BF4A6CD9D88E16EE019B8FF404F7CEAB1565DC73FCB9715AC5127A11475485E8CC1C56975F92EE2B77");
            position.bindProgram(program);
            textureCoordinate.bindProgram(program);
            inputTexture.bindProgram(program);
        }
    }

    @Override
    public void release() {
        // Zeroes the handle after deleting it, so a second call does nothing and loadProgram can
        // build again.
        if(program != 0) {
            glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Clears fbo, sets the viewport from vp, and draws texture on unit 0 through the full-screen
     * quad using the standard coordinates.
     */
    public void draw(int fbo, int texture, int[] vp) {
        if (program == 0) {
            Log.e(getClass().getSimpleName(), "glDraw called at invalid program");
        } else {
            glUseProgram(program);
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            setViewport(vp);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            this.position.enable(MyGl.createFloatBuffer(MyGl.fullScreenVertices));
            this.textureCoordinate.enable(MyGl.createFloatBuffer(MyGl.standardTexCoords));
            this.inputTexture.bindTexture(texture, 0);
            // glDrawArrays表示通过顶点数组进行绘制，而glDrawElements是通过顶点索引进行绘制，在这儿看得出来进行了一个矩形绘制
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Undoes both enable calls after the draw so they do not carry over into the next
            // program's draw.
            this.textureCoordinate.disable();
            this.position.disable();
        }
    }
}
