/*
 * Stand-in for the phone's GPU on the Robolectric host (test class path only, named in
 * robolectric.properties): the GLES20 natives do nothing there, and libGDX needs these answers
 * from the IntBuffer forms to build its shaders and texture binder.
 */
package org.ixsaro.phone;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGpuGLES20 extends ShadowGLES20 {
    private static final int TEXTURE_IMAGE_UNITS = 8;

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_MAX_TEXTURE_IMAGE_UNITS ? TEXTURE_IMAGE_UNITS : 0);
    }

    @Implementation
    protected static String glGetString(int name) {
        // Gives null for every name but GL_EXTENSIONS, unlike a real driver.
        return name == GLES20.GL_EXTENSIONS ? "" : null;
    }
}
