/*
 * Serves as the libGDX application inside the fragment: it loads fonts and sounds, then builds the
 * Controller and the StopWatchRenderer over the ControllerState it was given. Each frame clears
 * the screen, advances the controller and then draws, and pause, resume and resize are passed on
 * to both. The renderer is registered as an observer of controller events. resetTimer,
 * pauseTimerIfRunning and repaint let the activity drive the timer from outside the render loop.
 */
package org.ixsaro.countdowntimer;

import android.content.Context;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class MainApp extends ApplicationAdapter {

    private final Context context;

    private AssetManager assetManager;
    private Controller controller;
    private ApplicationListener renderer;
    private ControllerState controllerState;

    public MainApp(Context context, final ControllerState cs) {
        super();

        this.controllerState = cs;
        this.context = context;
    }

    @Override
    public void create() {
        assetManager = new AssetManager();
        assetManager.load("data/digital.fnt", BitmapFont.class);
        assetManager.load("data/digital-small.fnt", BitmapFont.class);

        assetManager.load("data/beep.wav", Sound.class);
        assetManager.load("data/tick.wav", Sound.class);
        assetManager.load("data/start.wav", Sound.class);
        // finishLoading blocks until every queued asset is in memory, which Controller.create
        // needs because it fetches the sounds with get.
        assetManager.finishLoading();

        controller = new Controller(assetManager, context, controllerState);
        controller.create();

        final StopWatchRenderer r = new StopWatchRenderer(controller, assetManager);
        renderer = r;
        renderer.create();
        // Sized right away with the current surface, so the first frame has dimensions before any
        // resize callback.
        renderer.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        controller.getObservable().addObserver(r);
    }

    @Override
    public void render() {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The controller runs before drawing, so each frame shows the freshly computed time.
        controller.update(Gdx.graphics.getDeltaTime());
        renderer.render();
    }

    @Override
    public void dispose() {
        assetManager.dispose();
        renderer.dispose();
        controller.dispose();
    }

    @Override
    public void resize(final int width, final int height) {
        super.resize(width, height);

        renderer.resize(width, height);
    }

    @Override
    public void pause() {
        super.pause();
        renderer.pause();
        controller.pause();
    }

    @Override
    public void resume() {
        super.resume();
        renderer.resume();
        controller.resume();
    }

    public ControllerState getControllerState() {
        return controllerState;
    }

    public void resetTimer() {
        // Only the state changes here; timeLeft keeps its value until the next start reloads it,
        // while the text returns to the full duration.
        controller.newState(State.PREPARED);
    }

    public void pauseTimerIfRunning() {
        if (controller.getState() == State.RUNNING) {
            controller.newState(State.PAUSED);
        }
    }

    /**
     * Callable from any thread: the text is updated on the render thread, which owns the GL
     * context, and posting asks it for a frame.
     */
    public void repaint() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                controller.updateText();
            }
        });
    }
}
