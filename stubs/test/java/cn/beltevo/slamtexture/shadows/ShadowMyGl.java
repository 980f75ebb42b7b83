/*
 * Stand-in for libxenoblade, the native library MyGl loads: a Robolectric shadow of MyGl's native
 * glShaderSource (the hex shader sources are not decoded; under Robolectric GL draws nothing).
 * Listing this shadow also makes Robolectric instrument MyGl, which turns the
 * System.loadLibrary("xenoblade") of its static block into a no-op.
 */
package cn.beltevo.slamtexture.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.beltevo.slamtexture.render.MyGl;

@Implements(MyGl.class)
public class ShadowMyGl {

    @Implementation
    protected static void glShaderSource(int shader, byte[] code) {
    }
}
