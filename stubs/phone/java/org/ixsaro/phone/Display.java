/*
 * Stand-in for the phone's display on the Robolectric host (test class path only): a thread that
 * plays GLSurfaceView's GL thread for the timer fragment's AndroidGraphics. It creates the
 * surface at the view's size, then draws a frame about every 16 ms until it is stopped.
 */
package org.ixsaro.phone;

import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class Display extends Thread {
    private static final long FRAME_MS = 16;

    private final GLSurfaceView.Renderer renderer;
    private final int width;
    private final int height;
    private volatile boolean on = true;

    private Display(GLSurfaceView.Renderer renderer, int width, int height) {
        super("display");
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        setDaemon(true);
    }

    /**
     * Starts the display for the libGDX fragment shown in the activity's frame.
     */
    public static Display start(FragmentActivity activity, int frameId) {
        final AndroidFragmentApplication fragment = (AndroidFragmentApplication) activity
                .getSupportFragmentManager().findFragmentById(frameId);
        final View view = fragment.getView();
        final Display display = new Display((GLSurfaceView.Renderer) fragment.getGraphics(),
                view.getWidth(), view.getHeight());
        display.start();
        return display;
    }

    public void shutDown() throws InterruptedException {
        on = false;
        join();
    }

    @Override
    public void run() {
        // Only the version is asked of the GL10 that GLSurfaceView hands in; the rest is GLES20.
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString")
                        ? ((Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "") : null);
        // The EGLConfig is null here, while GLSurfaceView's GL thread passes the config it chose.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        while (on) {
            renderer.onDrawFrame(gl);
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
