/*
 * Plays the wallpaper system's part for tests. startEngine calls the engine's lifecycle methods in
 * the host's order. drawFrames advances the main looper, then calls update and draw once per frame
 * on a bitmap canvas, so the returned bitmap holds the last frame. ValteVioLWPTest reuses
 * startEngine and the WIDTH and HEIGHT constants.
 */
package com.valtevio.lwps.newyear;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays Android's wallpaper host in Robolectric and no more. It binds the service,
 * creates its engine, gives it a 1080x1920 surface, makes it visible, lets frames pass and writes
 * the last frame to target/wallpaper.png. Run it with: mvn -B test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WallpaperHost {
	static final int WIDTH = 1080;
	static final int HEIGHT = 1920;

	/**
	 * Binds the service and brings its engine up as the wallpaper system would.
	 */
	static ValteVioLWP.LwpEngine startEngine() {
		ValteVioLWP service = Robolectric.buildService(ValteVioLWP.class,
				new Intent("android.service.wallpaper.WallpaperService"))
				.create().bind().get();
		// onCreateEngine is typed as the base Engine, so the cast is needed to reach the engine's
		// own members.
		ValteVioLWP.LwpEngine engine = (ValteVioLWP.LwpEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The order matters: create, then surface created, then sized, then visible. Each step
		// relies on the ones before it, as on a device.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		// Runs whatever the start-up posted, such as the first scheduled frame, before the engine
		// is handed back.
		ShadowLooper.idleMainLooper();
		return engine;
	}

	/**
	 * The system's part of a frame: the engine's holder hands out no canvas here, so the frame
	 * goes to a bitmap's.
	 */
	static Bitmap drawFrames(ValteVioLWP.LwpEngine engine, int frames) {
		Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		for (int i = 0; i < frames; i++) {
			// Each frame advances the looper by FPS / 10 ms of fake time, so callbacks due by then
			// run before the direct update and draw.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ValteVioLWP.LwpEngine.FPS / 10));
			// Update runs before draw, so each frame shows the moved positions.
			engine.update();
			engine.draw(canvas);
		}
		return frame;
	}

	@Test
	public void run() throws Exception {
		Bitmap frame = drawFrames(startEngine(), 100);
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			// The quality value 100 is ignored for PNG, which is lossless.
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
