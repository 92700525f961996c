/*
 * Stand-in for the phone's EGL driver on the Robolectric host (test class path only): the
 * original builds a native GL context as soon as EGL10.EGL_NO_CONTEXT is made.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        // Gives null here, unlike the real context's GL.
        return null;
    }
}
