package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Stand-in for the device's surface, which Robolectric does not have: the frame is the view's
 * size, and a locked canvas draws on a bitmap that stands for the screen. The host hands it to
 * the callbacks that a SurfaceView registered, as the system would once the window has a surface.
 */
public class ScreenSurfaceHolder implements SurfaceHolder {
	private final Rect frame;
	private final Bitmap screen;

	public ScreenSurfaceHolder(View view) {
		frame = new Rect(0, 0, view.getWidth(), view.getHeight());
		screen = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(frame);
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(screen);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
