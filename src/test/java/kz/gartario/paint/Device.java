package kz.gartario.paint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ScreenSurfaceHolder;

/**
 * The device's part, with Robolectric as the host: it starts the app from its launcher intent,
 * knows the media, gives the canvas its surface, serves the image host and takes screenshots.
 */
public class Device {
	/** Sounds are 16-bit mono PCM at 22050 Hz. */
	private static final int BYTES_PER_SECOND = 22050 * 2;

	static {
		// The image host is a free port on this machine, the same for the whole run.
		if (System.getProperty("base_host_dir") == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				System.setProperty("base_host_dir", "http://127.0.0.1:" + s.getLocalPort());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static Activity launch() throws Exception {
		knowMedia();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return start(launcher);
	}

	/** Tells the media player how long each of the app's raw sounds plays. */
	public static void knowMedia() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
		for (Field raw : R.raw.class.getFields()) {
			int id = raw.getInt(null);
			try (InputStream sound = context.getResources().openRawResource(id)) {
				media.put(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
						new ShadowMediaPlayer.MediaInfo(sound.readAllBytes().length * 1000 / BYTES_PER_SECOND, 0));
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(media::get);
	}

	/** Starts the activity that the intent names and lets its window lay out. */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Taps a view, then starts the activity that the tap asked for. */
	public static Activity tapToStart(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Does what the system does once the window of a SurfaceView has its surface. */
	public static void giveSurface(SurfaceView view) {
		ScreenSurfaceHolder holder = new ScreenSurfaceHolder(view);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		}
	}

	/** Does what the system does when the window's surface goes away. */
	public static void takeSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	/** A finger's touch on the view. */
	public static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger's stroke: down at the first point, 20 moves along the line, up at the last. */
	public static void stroke(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 20; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Serves a folder as the image host at base_host_dir, on loopback only. */
	public static Process imageHost(File root) throws Exception {
		String port = System.getProperty("base_host_dir").replaceAll(".*:", "");
		Process server = new ProcessBuilder("python3", "-m", "http.server", port, "--bind", "127.0.0.1",
				"--directory", root.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return server;
	}

	/**
	 * Saves what the screen shows: the window and, where a SurfaceView stands, the bitmap that its
	 * surface shows, under the views that lie above it.
	 */
	public static void screenshot(Activity activity, View surfaceView, Bitmap surface, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		if (surfaceView != null) {
			int[] at = new int[2];
			surfaceView.getLocationInWindow(at);
			canvas.drawBitmap(surface, at[0], at[1], null);
			ViewGroup parent = (ViewGroup) surfaceView.getParent();
			for (int i = parent.indexOfChild(surfaceView) + 1; i < parent.getChildCount(); i++) {
				View above = parent.getChildAt(i);
				if (above.getVisibility() == View.VISIBLE) {
					above.getLocationInWindow(at);
					canvas.save();
					canvas.translate(at[0], at[1]);
					above.draw(canvas);
					canvas.restore();
				}
			}
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
