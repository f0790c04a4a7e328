/*
 * Robolectric tests of the drawing screen. Before each test the app is launched through Device,
 * Start is tapped, the canvas gets its surface, and the two rows of the colour table are kept in
 * palette. Tests then send touches and clicks and check the CanvasView's stored paths, its RGB_565
 * bitmap, the rings on palette buttons and the media players the canvas creates. After each test
 * the surface is taken away and the canvas's sound thread is joined, so that thread does not run
 * on into the next test.
 */
package kz.gartario.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
	/**
	 * Players can be added by the create listener while waitFor streams over the list, so a
	 * copy-on-write list keeps those streams from failing on a concurrent change.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	private Activity main;
	private CanvasView canvas;
	private LinearLayout[] palette;

	@Before
	public void openDrawingScreen() throws Exception {
		// Registered before launch, so every player created during startup and drawing is
		// recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		main = Device.tapToStart(Device.launch(), R.id.startImageView);
		canvas = main.findViewById(R.id.canvasView);
		Device.giveSurface(canvas);
		TableLayout table = main.findViewById(R.id.colorTableLayout);
		// palette[0] and palette[1] each hold ten colour buttons, which gives twenty colours in
		// row order.
		palette = new LinearLayout[] {(LinearLayout) table.getChildAt(0), (LinearLayout) table.getChildAt(1)};
	}

	@After
	public void closeSurface() throws InterruptedException {
		// surfaceDestroyed comes first, and only then the join, so this hangs if the sound thread
		// does not end once the surface is gone.
		Device.takeSurface(canvas);
		canvas.soundPlayThread.join();
	}

	@Test
	public void firstLayoutSizesButtonsPensAndPaletteAndSelectsFirstColour() {
		// Sizes are percents of the window width. For a 320-pixel window, unit is 3.2, buttons are
		// 48, pen height is (int) 57.6 = 57, the eraser is 31 wide and a palette button is 28
		// tall.
		float unit = main.getWindow().getDecorView().getWidth() / 100.0f;
		int size = (int) (15 * unit);
		assertEquals(size, main.findViewById(R.id.imageView2).getWidth());
		assertEquals(size * 2, main.findViewById(R.id.imageView4).getWidth());
		assertEquals(size, main.findViewById(R.id.imageView6).getHeight());
		int penHeight = (int) (18 * unit);
		View eraser = main.findViewById(R.id.eraseView);
		assertEquals(penHeight, eraser.getHeight());
		assertEquals((int) (penHeight / 1.8), eraser.getWidth());
		assertEquals((int) (penHeight / 2.5), main.findViewById(R.id.freePenView).getWidth());
		for (LinearLayout row : palette) {
			assertEquals(10, row.getChildCount());
			assertEquals((int) (penHeight / 2f), row.getChildAt(9).getHeight());
		}
		// Only the first colour is ringed after the first layout.
		assertTrue(ringed(palette[0].getChildAt(0)));
		assertFalse(ringed(palette[0].getChildAt(1)));
	}

	@Test
	public void paletteColourDrawsStrokeIntoPathsAndBitmap() {
		View blue = palette[0].getChildAt(5);
		blue.performClick();
		assertTrue(ringed(blue));
		assertFalse(ringed(palette[0].getChildAt(0)));

		// Device.stroke sends one down and twenty moves of 25 pixels, so 21 points are kept. The
		// up lands on the last move's point.
		stroke(100, 300, 600, 300);

		assertEquals(1, canvas.getPaths().size());
		Path path = canvas.getPaths().get(0);
		assertEquals(colour(blue), path.getPaint().getColor());
		assertEquals(21, path.getPoints().size());
		// (200, 300) lies on the line from x 100 to 600, and the colour is compared after the same
		// RGB_565 rounding the bitmap applies.
		assertEquals(on565(colour(blue)), canvas.getmBitmap().getPixel(200, 300));
	}

	@Test
	public void freePenTakesNextColourEachStrokeAndWrapsFourBeforeTheEnd() {
		main.findViewById(R.id.freePenView).performClick();

		// Each stroke takes the next colour. Stroke i gets index i + 1, so stroke 14 reaches index
		// 15, which is row 1, button 5. Stroke 15 wraps to index 0, and indices 16 to 19 are never
		// used.
		for (int i = 0; i < 16; i++) {
			stroke(100, 100 + i * 20, 200, 100 + i * 20);
		}

		List<Path> paths = canvas.getPaths();
		assertEquals(colour(palette[0].getChildAt(1)), paths.get(0).getPaint().getColor());
		assertEquals(colour(palette[0].getChildAt(2)), paths.get(1).getPaint().getColor());
		assertEquals(colour(palette[1].getChildAt(5)), paths.get(14).getPaint().getColor());
		assertEquals(colour(palette[0].getChildAt(0)), paths.get(15).getPaint().getColor());
	}

	@Test
	public void eraserStrokesInBackgroundThreeTimesAsWide() {
		// The first stroke is red and becomes path 0, so the eraser's stroke is path 1.
		stroke(100, 300, 600, 300);
		main.findViewById(R.id.eraseView).performClick();

		stroke(100, 300, 600, 300);

		Path erase = canvas.getPaths().get(1);
		assertEquals(Color.WHITE, erase.getPaint().getColor());
		// The pen is 2% of the canvas width, truncated. On 320 pixels that is (int) 6.4 = 6, so
		// the eraser is 18.
		assertEquals(3 * (int) (canvas.getWidth() * 2 / 100f), erase.getPaint().getWidth());
		assertEquals(Color.WHITE, canvas.getmBitmap().getPixel(200, 300));
	}

	@Test
	public void clearFadesBitmapAndOldStrokesGoWithTheNextStroke() {
		stroke(100, 300, 600, 300);

		// Clear whitens the bitmap at once but keeps the old path until the next stroke replaces
		// it.
		main.findViewById(R.id.imageView2).performClick();

		assertEquals(Color.WHITE, canvas.getmBitmap().getPixel(200, 300));
		assertEquals(1, canvas.getPaths().size());
		stroke(100, 500, 600, 500);
		assertEquals(1, canvas.getPaths().size());
		assertEquals(500f, canvas.getPaths().get(0).getPoints().get(0).y, 0);
	}

	@Test
	public void redrawReplaysStoredStrokesWithEraserWidthForBackgroundColour() {
		stroke(100, 300, 600, 300);
		main.findViewById(R.id.eraseView).performClick();
		stroke(350, 100, 350, 500);
		main.findViewById(R.id.imageView2).performClick();
		// This bitmap reference is taken before the redraw, so the checks below hold only if the
		// redraw paints into this same bitmap.
		Bitmap bitmap = canvas.getmBitmap();
		assertEquals(Color.WHITE, bitmap.getPixel(200, 300));

		main.findViewById(R.id.imageView4).performClick();

		int red = on565(colour(palette[0].getChildAt(0)));
		int pen = (int) (canvas.getWidth() * 2 / 100f);
		int penRun = 0;
		int gapRun = 0;
		// Column x = 200 from y 250 to 349 crosses the red line and counts about one pen width of
		// red. Row y = 300 from x 300 to 399 crosses the eraser's line at x 350 and counts about
		// three pen widths of white.
		for (int i = 0; i < 100; i++) {
			penRun += bitmap.getPixel(200, 250 + i) == red ? 1 : 0;
			gapRun += bitmap.getPixel(300 + i, 300) == Color.WHITE ? 1 : 0;
		}
		assertEquals(pen, penRun, 2);
		assertEquals(3 * pen, gapRun, 2);
	}

	@Test
	public void hitSoundPlaysWhileFingerMovesAndStopsOnUp() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		// The hit sound starts on another thread, so the test polls with waitFor instead of
		// checking once.
		Device.waitFor(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.hit && p.isReallyPlaying()));

		touch(MotionEvent.ACTION_UP, 150, 100);
		// The sleeps give the sound thread time to act on the lift, and the looper advance lets a
		// second of playback time run out before checking that nothing plays.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		assertFalse(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
	}

	@Test
	public void soundTurnedOnOverALiveSurfacePlaysOnTheNextStroke() throws Exception {
		// Sound is turned off while no surface exists and back on while the new surface is live,
		// and the next stroke must still start the hit sound.
		Device.takeSurface(canvas);
		canvas.enableSound(false);
		Device.giveSurface(canvas);
		canvas.enableSound(true);

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		Device.waitFor(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.hit && p.isReallyPlaying()));
		touch(MotionEvent.ACTION_UP, 150, 100);
	}

	@Test
	public void movesOfTwoPixelsOrLessAreDroppedAndEveryFourthPointJoinsTheCurve() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// (101, 101) and (102, 100) are at most 2 pixels from (100, 100), so both are dropped and
		// ctr stays 0.
		touch(MotionEvent.ACTION_MOVE, 101, 101);
		touch(MotionEvent.ACTION_MOVE, 102, 100);
		assertEquals(0, canvas.ctr);

		touch(MotionEvent.ACTION_MOVE, 110, 100);
		touch(MotionEvent.ACTION_MOVE, 120, 100);
		touch(MotionEvent.ACTION_MOVE, 130, 100);
		assertEquals(3, canvas.ctr);
		// The fourth kept move fills the curve. Then the last two points are carried over as
		// pts[0] and pts[1], and ctr drops to 1.
		touch(MotionEvent.ACTION_MOVE, 140, 100);

		assertEquals(1, canvas.ctr);
		assertEquals(new PointF(130, 100), canvas.pts[0]);
		assertEquals(new PointF(140, 100), canvas.pts[1]);
		touch(MotionEvent.ACTION_UP, 140, 100);
		// The down point plus four kept moves gives five points.
		assertEquals(5, canvas.getPaths().get(0).getPoints().size());
	}

	@Test
	public void pathLengthSumsSegments() {
		Path path = new Path(new Path.Paint());
		path.addPoint(new PointF(0, 0));
		assertEquals(0, path.length(), 0);
		path.addPoint(new PointF(3, 4));
		path.addPoint(new PointF(3, 10));
		// Segment lengths are summed: (0,0) to (3,4) is 5 and (3,4) to (3,10) is 6, which gives
		// 11. A single point gives 0.
		assertEquals(11, path.length(), 1e-9);
	}

	private void stroke(float x0, float y0, float x1, float y1) {
		Device.stroke(canvas, x0, y0, x1, y1);
	}

	private void touch(int action, float x, float y) {
		Device.touch(canvas, action, x, y);
	}

	private static int colour(View paletteButton) {
		// A palette button's colour is its tag, as a string that Color.parseColor reads.
		return Color.parseColor((String) paletteButton.getTag());
	}

	private static boolean ringed(View paletteButton) {
		int[] stops = ((GradientDrawable) paletteButton.getBackground()).getColors();
		// A selected button has a seven-stop gradient with black at the middle stop.
		return stops.length == 7 && stops[3] == Color.BLACK;
	}

	/** The colour as the canvas's RGB_565 bitmap stores it. */
	private static int on565(int colour) {
		// Rounding through a 1x1 RGB_565 bitmap gives the exact value getPixel returns from the
		// canvas bitmap.
		Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		pixel.eraseColor(colour);
		return pixel.getPixel(0, 0);
	}
}
