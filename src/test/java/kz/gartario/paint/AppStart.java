package kz.gartario.paint;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app on Robolectric as a phone would and saves what the screen shows to target/:
 * intro.png, then main.png once Start is tapped. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Activity intro = Device.launch();
		Device.screenshot(intro, null, null, new File("target/intro.png"));

		Activity main = Device.tapToStart(intro, R.id.startImageView);
		CanvasView canvas = main.findViewById(R.id.canvasView);
		Device.giveSurface(canvas);
		Device.screenshot(main, canvas, canvas.getmBitmap(), new File("target/main.png"));
	}
}
