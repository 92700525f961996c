/*
 * Draws the countdown screen with libGDX: a background texture, a filled circle, the Controller's
 * main and small text, and a 3D torus ring. The ring is lit by a light that turns once per second
 * and changes colour as time runs low. As an Observer it receives Controller.TimerEvent values:
 * NEXT_PLAYER sets the circle colour to white, and each render pass then fades it back to black,
 * while TIME_UP vibrates the device. create must run before render, because render uses the fonts,
 * camera, batches and model built there.
 */
package org.ixsaro.countdowntimer;

import android.util.Log;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.crashlytics.android.Crashlytics;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class StopWatchRenderer implements ApplicationListener, Observer {
	/**
	 * Pixels per world unit for the 3D camera; a 1080 by 1920 screen becomes a 180 by 320 world.
	 */
	private static final float SF = 6.0f;

	/**
	 * Follows Android's off/on pattern: no delay, then four 180 ms pulses separated by 20 ms gaps.
	 */
	private static final long VIBRATE_PATTERN[] = {0, 180, 20, 180, 20, 180, 20, 180, 20};
	private static final Color NORMAL_COLOR = Color.FOREST;
	private static final Color WARN_COLOR = Color.GOLDENROD;
	private static final Color SUPER_WARN_COLOR = Color.RED;
	private BitmapFont font, fontSmall;
	private SpriteBatch spriteBatch;
	private AssetManager assetManager;
	private final Controller controller;
	private float width, height, radius;
	private Model model;
	private ModelBatch modelBatch;
	private LinkedList<ModelInstance> instances = new LinkedList<>();
	private Camera camera;
	private Texture texture;
	private float fontScale;
	private ShapeRenderer shapeRenderer;
	/**
	 * Written by the TimerEvent handler and faded by render; the red channel serves as the grey
	 * level.
	 */
	private Color circleColor = new Color(0, 0, 0, 1);
	private DirectionalLight directionalLight;
	private Environment environment;
	/**
	 * Once set, the torus is skipped for the rest of this renderer's life.
	 */
	private boolean torusFailed;

	public StopWatchRenderer(Controller controller, AssetManager assetManager) {
		this.controller = controller;
		this.assetManager = assetManager;
	}

	@Override
	public void create() {
		font = assetManager.get("data/digital.fnt");
		fontSmall = assetManager.get("data/digital-small.fnt");
		fontSmall.setColor(Color.ORANGE);
		font.setColor(Color.LIGHT_GRAY);

		// width and height are still zero at this point; the resize call just below sets the real
		// viewport.
		camera = new OrthographicCamera(width, height);

		resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.position.set(0, 0, 9);
		camera.lookAt(0, 0, 0);
		camera.near = 0.1f;
		camera.far = 30.0f;
		modelBatch = new ModelBatch();
		spriteBatch = new SpriteBatch();

		// On a 1080 by 1920 screen this gives min(180, 320) / 2 * 0.9 = 81 world units.
		radius = Math.min(width, height) / 2.0f * 0.9f;
		// width * SF is the pixel width again, so the scale grows with screen width: at 1080 px it
		// is 0.72 * 1080 / 266, about 2.92.
		fontScale = (float) (0.8 * 0.9 * width * SF) / 266.0f;
		font.getData().setScale(fontScale);
		fontSmall.getData().setScale(fontScale / 2.0f);

		// 90 segments around the ring and 16 around the tube.
		model = createTorus(GL20.GL_TRIANGLES, radius, radius / 13, 90, 16,
				new Material(ColorAttribute.createDiffuse(NORMAL_COLOR)));
		instances.add(new ModelInstance(model));

		directionalLight = new DirectionalLight().set(0.8f, 0.8f, 0.8f,
				-1f, -0.8f, -0.2f);
		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight,
				0.1f, 0.1f, 0.1f, 1f));
		environment.add(directionalLight);

		// Sets the renderer's vertex capacity to 128.
		shapeRenderer = new ShapeRenderer(1 << 7);

		texture = new Texture("data/textures/bg-texture.jpg");
    }

	@Override
	public void dispose() {
		model.dispose();
		modelBatch.dispose();
		texture.dispose();
		spriteBatch.dispose();
		fontSmall.dispose();
		font.dispose();
		shapeRenderer.dispose();
	}

	@Override
	public synchronized void render() {
		// Read once per frame, so the circle and the torus are shown or hidden together.
		boolean circleVisible = (controller.getState()
			!= State.RUN_OUT);

		update(Gdx.graphics.getDeltaTime());

        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		camera.update();

		spriteBatch.begin();
		// spriteBatch keeps its default screen-pixel projection, while the circle and torus use
		// camera coordinates in world units.
		spriteBatch.draw(texture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		if (circleVisible) {
			// The sprite batch is closed before the ShapeRenderer draws and reopened after it,
			// because the two cannot be active at the same time.
			spriteBatch.end();

			shapeRenderer.setColor(circleColor);
			shapeRenderer.setProjectionMatrix(camera.combined);
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			// Drawn slightly inside the torus radius so the ring covers the circle's edge.
			shapeRenderer.circle(0, 0, radius * 0.99f);
			shapeRenderer.end();

			spriteBatch.begin();
		}

		String text, small;
		text = controller.getText();
		if (text != null && text.length() > 0) {
			// Main text is light grey while running and dark red in every other state.
			if (controller.getState() == State.RUNNING) {
				font.setColor(Color.LIGHT_GRAY);
			} else {
				font.setColor(Color.FIREBRICK);
			}
			font.draw(this.spriteBatch, text,
				Gdx.graphics.getWidth() / 2,
				Gdx.graphics.getHeight() / 2 + 20 + fontScale * 30,
				15, Align.center, true);
		}
		small = controller.getSmallText();
		if (small != null && small.length() > 0) {
			fontSmall.draw(this.spriteBatch, small,
				Gdx.graphics.getWidth() / 2,
				Gdx.graphics.getHeight() / 2 - 20 - fontScale * 35,
				10, Align.center, true);
		}
        spriteBatch.end();

		// Drawn after the sprites so the lit torus appears on top of the circle and text.
		if (circleVisible && !torusFailed) {
			try {
				modelBatch.begin(camera);
				modelBatch.render(instances, environment);
				modelBatch.end();
			} catch (IndexOutOfBoundsException e) {
				torusFailed = true;
				Crashlytics.logException(new RuntimeException("Error while rendering torus model.", e));
			}
		}

		if (circleColor.r > 0) {
			// Fades by 0.03 per frame, so a full white flash reaches black after 34 frames, about
			// half a second at 60 fps.
			float c = circleColor.r - 0.03f;
			if (c < 0) c = 0;
			circleColor.set(c, c, c, circleColor.a);
		}
    }

	private void update(float dt) {
		if (controller.getState() == State.RUNNING) {
			// Uses the millisecond part of the remaining time, so the light makes one full turn
			// each second; 250 ms gives an angle of pi/2 and a direction of (0, 1, -0.2).
			int millis = (int) (controller.getTimeLeft() % 1000);
			double a = millis * 2 * Math.PI / 1000;
			directionalLight.set(0.8f, 0.8f, 0.8f,
				(float)Math.cos(a), (float)Math.sin(a), -0.2f);

			// Example: with 60 s in total and 15 s left the fraction is 0.25, which is at most
			// 0.33 but above 0.1, so the torus turns goldenrod.
			float fraction = ((float) controller.getTimeLeft() / (float) controller.getTime());
			if (fraction <= 0.1) {
				instances.get(0).materials.get(0).set(ColorAttribute.createDiffuse(SUPER_WARN_COLOR));
			} else if (fraction <= 0.33) {
				instances.get(0).materials.get(0).set(ColorAttribute.createDiffuse(WARN_COLOR));
			} else {
				instances.get(0).materials.get(0).set(ColorAttribute.createDiffuse(NORMAL_COLOR));
			}
		}
	}

    @Override
    public void resize(int width, int height) {
        // Screen pixels are divided by SF to get world units; radius and fontScale are computed
        // only in create.
        this.width = width / SF;
        this.height = height / SF;

        camera.viewportHeight = this.height;
        camera.viewportWidth = this.width;
        camera.update();
    }

	private Model createTorus(int primitiveType,
							  float majorRadius, float minorRadius,
		                      int divisionsU, int divisionsV, Material material) {
		ModelBuilder mb = new ModelBuilder();
		mb.begin();
		MeshPartBuilder mpb = mb.part("torus",
			primitiveType,
			VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal,
			material);
		mpb.setColor(Color.LIGHT_GRAY);

		// Generate the torus model
		VertexInfo tempVert1 = new VertexInfo();
		VertexInfo tempVert2 = new VertexInfo();

		tempVert1.hasPosition = true;
		tempVert1.hasNormal = true;
		tempVert1.hasUV = true;
		tempVert2.set(null, null, null, null);
		tempVert2.hasPosition = true;
		tempVert2.hasNormal = true;
		tempVert2.hasUV = true;
		short i1 = 0, i2 = 0, i3 = 0, i4 = 0;
		// Outer loop over tube segments, middle loop around the ring; j runs to divisionsU
		// inclusive and t wraps to 0 there, so the last quad joins the first column.
		for (int i = 0; i < divisionsV; i++) {
			for (int j = 0; j <= divisionsU; j++) {
				for (int k = 1; k >= 0; k--) {
					// The 0.5 shifts each tube position by half a segment.
					float s = (i + k) % divisionsV + 0.5f;
					float t = j % divisionsU;

					// Standard torus equation: angle t goes around the main ring and angle s goes
					// around the tube.
					tempVert1.position.set(
						(float) ((majorRadius+minorRadius*Math.cos(s*2*Math.PI/divisionsV))*Math.cos(t*2*Math.PI/divisionsU)),
						(float) ((majorRadius+minorRadius*Math.cos(s*2*Math.PI/divisionsV))*Math.sin(t*2*Math.PI/divisionsU)),
						(float) (minorRadius*Math.sin(s*2*Math.PI/divisionsV))
					);
					// The normal is the position vector scaled to unit length.
					tempVert1.normal.set(tempVert1.position).nor();

					// The second vertex lies on the previous ring; stepping k here
					// also ends the k loop after a single pass.
					k--;
					s = (i + k) % divisionsV + 0.5f;

					tempVert2.position.set(
						(float) ((majorRadius+minorRadius*Math.cos(s*2*Math.PI/divisionsV))*Math.cos(t*2*Math.PI/divisionsU)),
						(float) ((majorRadius+minorRadius*Math.cos(s*2*Math.PI/divisionsV))*Math.sin(t*2*Math.PI/divisionsU)),
						(float) (minorRadius*Math.sin(s*2*Math.PI/divisionsV)));
					tempVert2.normal.set(tempVert1.normal);

					// The vertex pair from the previous column is kept, so each rect joins that
					// pair to the new pair as one quad; 16 * 91 * 2 = 2912 vertices fit in short
					// indices.
					i1 = i3;
					i2 = i4;
					i3 = mpb.vertex(tempVert1);
					i4 = mpb.vertex(tempVert2);
					mpb.rect(i2, i4, i3, i1);
				}
			}
		}
		return mb.end();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (arg instanceof Controller.TimerEvent) {
			// Events that are not TimerEvents are ignored.
			Log.d("TIMER", "TimerEvent " + arg);
			switch ((Controller.TimerEvent) arg) {
				case NEXT_PLAYER:
					// Sets the circle to white, keeping its alpha; render then fades it.
					circleColor.set(1, 1, 1, circleColor.a);
					break;
				case TIME_UP:
					// A repeat value of -1 plays the pattern only once.
					Gdx.input.vibrate(VIBRATE_PATTERN, -1);
					break;
			}
		}
	}

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
