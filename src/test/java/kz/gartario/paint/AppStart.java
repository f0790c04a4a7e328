package kz.gartario.paint;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app on Robolectric as a phone would, with the image host's stand-in up, and saves
 * what the screen shows to target/: intro.png, then main.png once Start is tapped, and one
 * picture of each tab of the pictures dialog. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Process host = Device.imageHost(new File("stubs/host"));
		try {
			Activity intro = Device.launch();
			Device.screenshot(intro, null, null, new File("target/intro.png"));

			Activity main = Device.tapToStart(intro, R.id.startImageView);
			CanvasView canvas = main.findViewById(R.id.canvasView);
			Device.giveSurface(canvas);
			settle();
			Device.screenshot(main, canvas, canvas.getmBitmap(), new File("target/main.png"));

			main.findViewById(R.id.imageView3).performClick();
			int[] tabs = {R.id.defaultImageButton, R.id.internetImageButton, R.id.myImageButton};
			String[] names = {"default", "internet", "my"};
			for (int i = 0; i < tabs.length; i++) {
				main.findViewById(tabs[i]).performClick();
				settle();
				Device.screenshot(main, canvas, canvas.getmBitmap(), new File("target/pictures-" + names[i] + ".png"));
			}
		} finally {
			host.destroy();
		}
	}

	/** Lets the loaders and the main looper run for a second. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Device.idle();
			Thread.sleep(20);
		}
	}
}
